/*
 * Qualifier that marks which DataStore<Preferences> binding UserDataStoreModule receives.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class UserDataStoreQualifier
