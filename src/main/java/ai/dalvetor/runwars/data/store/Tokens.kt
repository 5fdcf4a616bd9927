/*
 * Pairs an access token with its refresh token; both are required and non-null.
 */
package ai.dalvetor.runwars.data.store

data class Tokens(val access: String, val refresh: String)
