package com.mirivan.api

import com.mirivan.domain.usecases.PostDeviceUseCase
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

/*
Takes a Nami api list response along with its next url
and collects all of its pages into a single list of items.
 */
internal suspend fun <Q> fetchAllPages(
    deviceIdUseCase: PostDeviceUseCase?,
    clazz: Class<Q>,
    namiApi: NamiApi,
    url: String,
    listOfItems: MutableList<Q>
) {
    val source = flow {
        emit(namiApi.getUrl(url))
    }
    // single() requires the flow to produce exactly one result.
    val apiResult = ApiErrorHandlingFlow(ApiFlowBuilder.build(null, ApiResponseFlow(source)), deviceIdUseCase)
        .single()
    when (apiResult) {
        is ApiSuccessResponse<*> -> {
            // An error result or an unparseable page stops paging, keeping items already added.
            val page =
                (apiResult as ApiSuccessResponse<String>).parseListResponse(clazz)
                    ?: return
            listOfItems.addAll(page.items)
            val nextUrl = page.nextUrl ?: return
            // Recurses once per page until nextUrl is null, appending items in page order.
            fetchAllPages(deviceIdUseCase, clazz, namiApi, nextUrl, listOfItems)
        }
        else -> return
    }
}
