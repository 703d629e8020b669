/*
 * Immutable pair of a department id and its display name.
 */
package com.garrivel.aiyiliang.data.api

data class LoginCenter(val deptId: String, val deptName: String)
