package com.mirivan.api.model.component.custom

/** The anchor positions that a stack's children are placed by. */
object Position {
    val Top = AnchorPosition.CENTER_TOP
}
