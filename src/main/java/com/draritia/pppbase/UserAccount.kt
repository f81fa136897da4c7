/*
 * The user's account on the server: stored credentials ("username:password") and the session
 * token in SecurePrefs, and the account's info from the server (verified protocols, access to
 * restricted protocols, review account) in memory. The instance holds the username that
 * getAppManagerAccount() saves.
 */
package com.draritia.pppbase

class UserAccount {
    @JvmField var _username: String? = null

    fun saveState() {
        _username?.let { SecurePrefs.putString(USERNAME_KEY, it) }
    }

    companion object {
        private const val USERNAME_KEY = "username"
        private const val CREDENTIALS_KEY = "credentials"
        private const val TOKEN_KEY = "token"

        private var appManagerAccount: UserAccount? = null
        private var info: Map<String, Any?>? = null

        @JvmStatic
        fun getAppManagerAccount(): UserAccount {
            if (appManagerAccount == null) {
                appManagerAccount = UserAccount().also { it._username = SecurePrefs.readString(USERNAME_KEY) }
            }
            return appManagerAccount!!
        }

        @JvmStatic
        fun getStoredCredentials(): String? = SecurePrefs.readString(CREDENTIALS_KEY)

        // Stored beside the account's username, in the "username:password" form.
        @JvmStatic
        fun setPassword(password: String) {
            SecurePrefs.putString(CREDENTIALS_KEY, "${getAppManagerAccount()._username}:$password")
        }

        fun getToken(): String? = SecurePrefs.readString(TOKEN_KEY)

        @JvmStatic
        fun clearToken() {
            SecurePrefs.remove(TOKEN_KEY)
            info = null
        }

        @JvmStatic
        fun isUserLoggedIn(): Boolean = getToken() != null

        @JvmStatic
        fun isAppReview(): Boolean = info?.get("appReview") == true

        @JvmStatic
        fun isUserVerified(protocolId: Int?): Boolean =
            (info?.get("verifiedProtocols") as? List<*>)?.any { (it as? Number)?.toInt() == protocolId } == true

        @JvmStatic
        fun hasAccess(setMetaId: Int): Boolean =
            (info?.get("access") as? List<*>)?.any { (it as? Number)?.toInt() == setMetaId } == true

        /**
         * Signs in and, on success, keeps the credentials and the new token.
         */
        @JvmStatic
        fun submitCredentials(username: String, password: String, completion: (Boolean, String) -> Unit) {
            DataManager.api.signIn(username, password) { token, message ->
                if (token == null) {
                    completion(false, message)
                } else {
                    SecurePrefs.putString(TOKEN_KEY, token)
                    getAppManagerAccount()._username = username
                    getAppManagerAccount().saveState()
                    setPassword(password)
                    completion(true, "")
                }
            }
        }

        @JvmStatic
        fun verifyAcknowledgment(setPK: Int, completion: (Boolean, String) -> Unit) {
            DataManager.api.acknowledge(getToken(), setPK, completion)
        }

        // Tells the user why the submission failed; the set stays unacknowledged.
        @JvmStatic
        fun handleSubmitFailure(setManager: SetManager, message: String, completion: ((Boolean) -> Unit)?) {
            setManager.acknowledged = false
            Util.queueMessageDialog(R.string.Warning, message, setManager.getSetMetaManager().getProtocolId(),
                false, false, false, true)
            completion?.invoke(false)
        }

        @JvmStatic
        fun fetchMyInfo(completion: Completion.Handler) {
            DataManager.api.fetchMyInfo(getToken()) { answer, message ->
                info = answer
                Completion.finish(completion, answer != null, message)
            }
        }

        /**
         * With no username given, a stored token is checked first (TokenValidityHandler); else the
         * given or stored credentials sign in. The completion gets whether the account is verified.
         * interactive shows why signing in failed.
         */
        @JvmStatic
        fun signIn(username: String?, password: String?, interactive: Boolean, completion: (Boolean) -> Unit) {
            val verified = Completion.Handler { success, message ->
                if (!success && interactive) {
                    Util.queueMessageDialog(R.string.Warning, message, null, false, false, false, true)
                }
                completion(success && info?.get("verified") == true)
            }
            val token = getToken()
            if (username == null && token != null) {
                DataManager.api.checkToken(token, TokenValidityHandler(verified))
                return
            }
            val stored = getStoredCredentials()
            val user = username ?: stored?.substringBefore(':')
            val pass = password ?: stored?.substringAfter(':')
            if (user == null || pass == null) {
                Completion.finish(verified, false, Util.formatString(R.string.Not_signed_in))
                return
            }
            submitCredentials(user, pass) { success, message ->
                if (success) fetchMyInfo(verified) else Completion.finish(verified, false, message)
            }
        }
    }
}
