/*
 * Immutable department record: id, name and district, all plain strings.
 */
package com.garrivel.aiyiliang.data.api

data class MyDept(val id: String, val name: String, val district: String)
