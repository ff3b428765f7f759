// Stand-in for the data binding mapper generated for the dependency com.chad.library (not served): like
// the base adapters' one, it holds no binding layouts, so every lookup finds nothing.
package com.chad.library;

public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
