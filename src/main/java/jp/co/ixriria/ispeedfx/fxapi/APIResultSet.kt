/*
 * Pairs an API with its nullable result and nullable error text.
 */
package jp.co.ixriria.ispeedfx.fxapi

class APIResultSet(val api: API, val result: APIResult?, val error: String?)
