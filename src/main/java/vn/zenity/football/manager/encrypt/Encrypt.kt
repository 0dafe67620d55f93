package vn.zenity.football.manager.encrypt

/**
 * The app hides some of its strings from readers. This build ships no decoder for them: the text
 * comes back unchanged, and the settings in res/values (list_server, list_server_firebase) give
 * the URLs that the hidden defaults stand for.
 */
fun String.decryptMsg(): String = this
