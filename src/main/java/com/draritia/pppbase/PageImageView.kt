package com.draritia.pppbase

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/**
 * One page in ZoomableLinearLayout. pageWidth and pageHeight are its size on screen at zoom 1,
 * pdfWidth and pdfHeight the page's size in PDF points; the view keeps the page size whatever
 * drawable it shows.
 */
class PageImageView : AppCompatImageView {
    @JvmField var pageWidth: Int = 0
    @JvmField var pageHeight: Int = 0
    @JvmField var pdfWidth: Int = 0
    @JvmField var pdfHeight: Int = 0
    @JvmField var pageIndex: Int = 0

    constructor(context: Context) : super(context)

    // A fresh view for the same page, to take another's place in the container.
    constructor(other: PageImageView) : super(other.context) {
        pageWidth = other.pageWidth
        pageHeight = other.pageHeight
        pdfWidth = other.pdfWidth
        pdfHeight = other.pdfHeight
        pageIndex = other.pageIndex
        minimumWidth = other.minimumWidth
        minimumHeight = other.minimumHeight
        layoutParams = other.layoutParams
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (pageWidth > 0 && pageHeight > 0) {
            setMeasuredDimension(pageWidth, pageHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
