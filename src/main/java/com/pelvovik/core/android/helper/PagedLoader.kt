/*
 * Loads a list in offset-based pages from getPageWithMeta, collects them into items and reports
 * each change through onItemsUpdated. requestFirstPage resets the paging state so that the next
 * accepted page replaces the list, while requestNextPage appends to it. The endReached flag also
 * stops a new request while one is pending, and counter tags each request so that responses to
 * superseded requests are dropped.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.network.APIData
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import io.reactivex.Observable

class PagedLoader<T>(items: List<T>) {

    // when set, the next accepted page replaces the list instead of extending it
    private var resetList = false

    // request fields
    var limit = 20
    /**
     * Receives the start offset and the limit. The default throws, so this must be assigned before
     * any request is made.
     */
    var getPageWithMeta: (Int, Int) -> Observable<Result<APIData<List<T>>>> = { _, _ -> throw Exception("No page fetcher.") }
    var onItemsUpdated: (List<T>) -> Unit = { _: List<T> -> Unit }

    // accumulating items
    var items: List<T> = items

    // tracking page context
    private var endReached: Boolean = false
    private var nextPage: Int = 0
    private var counter: Int = 0
    var available: Int = 0
        private set

    fun clearItems() {
        resetPage()
        items = emptyList()
        onItemsUpdated(items)
    }

    fun requestFirstPage() {
        resetPage()
        requestNextPage()
    }

    fun requestNextPage() {
        fetchPage()
    }

    private fun resetPage() {
        endReached = false
        counter++
        nextPage = 0
        resetList = true
    }

    private fun fetchPage() {

        if (endReached)
            return

        // Set before the request, so calls made while it is pending do nothing. Only a full page
        // or an error clears it again.
        endReached = true
        counter++

        val checkCounter = counter
        // The offset counts whole pages. For example, a limit of 20 and a nextPage of 2 give a
        // start of 40.
        val start = nextPage * limit

        getPageWithMeta(start, limit).subscribeOnce {
            it.onSuccess {
                val meta = it.meta
                val page = it.data ?: throw Exception("Server response missing list.")

                // ignore responses to requests superseded by a later one
                if (checkCounter != counter)
                    return@onSuccess

                available = meta?.total ?: items.size
                acceptPage(page)

                // A short page, such as 7 items of 20, leaves endReached set. Later calls to
                // requestNextPage then do nothing until a reset.
                if (page.size == limit) {
                    endReached = false
                }
            }
            it.onError {
                endReached = false
            }
        }
    }

    private fun acceptPage(results: List<T>) {
        items = if (resetList) {
            results
        } else {
            items + results
        }
        onItemsUpdated(items)
        resetList = false
        nextPage++
    }

}
