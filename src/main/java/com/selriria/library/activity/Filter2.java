package com.selriria.library.activity;

/**
 * Filter screen chosen when the filter resource is "true"; it offers the same zone or scope
 * choices as Filter.
 */
public class Filter2 extends Filter {
}
