/*
 * Keeps the handled orders in memory as a StateFlow that the home screen collects; it starts empty
 * in each process and nothing here ever removes an entry.
 */
package com.velravia.paytmsync.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class RecentOrder(
    val orderId: String,
    val amount: Double,
    val description: String,
    val shortUrl: String,
    val createdAt: Long,
    val isSuccess: Boolean,
    val error: String?,
)

/** The orders of the tasks handled since the app started, newest first. */
object RecentOrdersManager {
    private val _orders = MutableStateFlow<List<RecentOrder>>(emptyList())
    val orders: StateFlow<List<RecentOrder>> = _orders.asStateFlow()

    /**
     * update retries the prepend if another thread changed the list in between, so concurrent adds
     * are not lost; the new order lands at index 0.
     */
    fun addOrder(order: RecentOrder) = _orders.update { listOf(order) + it }
}
