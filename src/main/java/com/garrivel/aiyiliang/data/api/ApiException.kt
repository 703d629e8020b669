/*
 * Error that carries a status; the one-argument constructor sets status 0.
 */
package com.garrivel.aiyiliang.data.api

class ApiException(val status: Int, override val message: String) : Exception(message) {
    constructor(msg: String) : this(0, msg)
}
