package androidx.databinding;

/**
 * The mapper DataBindingUtil creates when it loads. It hands every layout to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.cyletix.vula.DataBinderMapperImpl());
    }
}
