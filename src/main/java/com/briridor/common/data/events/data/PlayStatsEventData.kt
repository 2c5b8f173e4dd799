package com.briridor.common.data.events.data

/**
 * The statistics of a play session.
 */
class PlayStatsEventData
