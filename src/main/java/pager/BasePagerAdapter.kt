package pager

import androidx.viewpager.widget.PagerAdapter

/** The pager adapters' base: a ViewPager adapter whose pages are views. */
abstract class BasePagerAdapter : PagerAdapter()
