package jp.lorsabex.fraud.sdk;

/**
 * Holds the one entity that every Function writes into and that FraudAlertSDK caches and sends.
 */
public class UserEnvEntityManager {
	private static UserEnvEntity _userEnvEntity;

	public static synchronized UserEnvEntity getUserEnvEntityInstance() {
		if (_userEnvEntity == null) {
			_userEnvEntity = new UserEnvEntity();
		}
		return _userEnvEntity;
	}

	/**
	 * Replaces the shared entity, e.g. with the one restored from the cache.
	 */
	public static synchronized void setUserEnvEntity(UserEnvEntity entity) {
		_userEnvEntity = entity;
	}
}
