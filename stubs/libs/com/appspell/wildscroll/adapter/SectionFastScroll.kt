// Stand-in for the WildScroll library: an adapter names the section of each position.
package com.appspell.wildscroll.adapter

interface SectionFastScroll {
    fun getSectionName(position: Int): String
}
