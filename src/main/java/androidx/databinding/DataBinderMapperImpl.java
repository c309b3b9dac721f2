/*
 * Adds the app's own mapper at construction, so the merged mapper can pass layout lookups on to
 * it.
 */
package androidx.databinding;

/** DataBindingUtil loads this class by name; it hands layouts to the app's mapper. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.melririx.message.DataBinderMapperImpl());
    }
}
