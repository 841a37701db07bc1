/*
 * Holds fragments and their titles in insertion order and serves pages by position from that
 * order. Adding the same fragment instance again only replaces its title.
 */
package it.solravia.waiter.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class ProductsPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {

    private val fragments: LinkedHashMap<Fragment, String> = LinkedHashMap()
    /**
     * elementAt walks the keys, so lookup cost grows with the page count, and an out-of-range
     * position throws.
     */
    override fun getItem(position: Int): Fragment  =  fragments.keys.elementAt(position)

    override fun getCount(): Int = fragments.keys.size

    fun addFragment(fragment:Fragment, title: String) {
        fragments.put(fragment, title)
    }
    override fun getPageTitle(position: Int): CharSequence {
        return fragments.values.elementAt(position)
    }


}
