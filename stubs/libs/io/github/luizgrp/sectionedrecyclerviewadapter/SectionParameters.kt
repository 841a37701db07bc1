// Stand-in for the SectionedRecyclerViewAdapter library: the layouts of a section's rows.
package io.github.luizgrp.sectionedrecyclerviewadapter

class SectionParameters private constructor(val itemResourceId: Int, val headerResourceId: Int) {
    /**
     * Unlike the library's builder, this one takes no footer layout.
     */
    class Builder internal constructor() {
        private var itemResourceId = 0
        private var headerResourceId = 0

        fun itemResourceId(id: Int) = apply { itemResourceId = id }
        fun headerResourceId(id: Int) = apply { headerResourceId = id }
        fun build() = SectionParameters(itemResourceId, headerResourceId)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
