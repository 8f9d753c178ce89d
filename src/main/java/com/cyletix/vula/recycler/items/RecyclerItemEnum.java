/*
 * Registry mapping each row class to a view type id and a way to build its view. Each constant's
 * constructor calls the class's public static getLayoutId by reflection. If that is absent, it
 * falls back to a public static getLayout(Context, ViewGroup), and class initialization fails if
 * neither exists. Type ids are the ordinal plus BASE_ID, fromInteger turns an id back into a
 * constant, and classMap lets each item class find its own id.
 */
package com.cyletix.vula.recycler.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public enum RecyclerItemEnum {
    /**
     * Constant order defines the ids: PRACTITIONER is 700 and SHARE_VULA is 710. Reordering or
     * inserting a constant shifts every later id.
     */
    PRACTITIONER(PractitionerItem.class),
    PRACTICE_ON_CALL(PracticeOnCallItem.class),
    SECTION_TITLE(SectionTitleItem.class),
    HEADING(HeadingItem.class),
    SPINNER(SpinnerItem.class),
    NO_RESULTS(NoResultsItem.class),
    INVITE(EmailToAddItem.class),
    REGISTER(RegisterItem.class),
    REGISTER_NEW(RegisterNewItem.class),
    REGISTER_TEXT(TextRegisterItem.class),
    SHARE_VULA(ShareVulaItem.class),;

    /**
     * Cached copy of values(), so lookups do not build a new array on each call. It is assigned
     * before the static block that reads it.
     */
    public static final RecyclerItemEnum[] values = RecyclerItemEnum.values();
    public static final int BASE_ID = 700;
    private final Class<? extends RecyclerItem> clazz;
        private final Method getLayoutMethod;

    private static String TAG = "RecyclerItem";
    /**
     * Filled once, after every constant has been built. A class not listed here maps to null.
     */
    public static HashMap<Class, RecyclerItemEnum> classMap = null;

    static {
        classMap = new HashMap<Class, RecyclerItemEnum>();
        for (RecyclerItemEnum item: values) {
            classMap.put(item.clazz, item);
        }
    }
    private final int layoutId;

        RecyclerItemEnum(Class<? extends RecyclerItem> clazz){
            this.clazz = clazz;
        Integer id = getLayoutIdForClass(clazz);
        if (id != null) {
            this.layoutId = id;
            this.getLayoutMethod = null;
        } else {
            this.layoutId = 0;
            // A zero layoutId is never inflated, because getLayout prefers the reflected method
            // whenever it is set.
            this.getLayoutMethod = findGetLayoutMethod();
            if (getLayoutMethod == null) {
                throw new RuntimeException("getLayout cannot be resolved on " + clazz);
            }
        }
    }

    private Method findGetLayoutMethod(){
        // Reflect
        try {
            Method m = clazz.getMethod("getLayout", Context.class, ViewGroup.class);
            if (!Modifier.isStatic(m.getModifiers())) {
                return null;
            }
            return m;

        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static RecyclerItemEnum fromInteger(int x) {
        // For example, 705 gives index 5, which is NO_RESULTS. 699 and 711 fall outside the range
        // and return null.
        int idx = x - BASE_ID;
        if (idx >=0 && idx < values.length) {
            return values[idx];
        }
        return null;
    }

    public static RecyclerItemEnum getEnumForClass(Class<? extends RecyclerItem> cls) {
        return classMap.get(cls);
    }

        /**
         * Returns null when the method is missing, not static or not accessible, which sends the
         * constructor to the getLayout fallback. An exception thrown inside getLayoutId is
         * rethrown wrapped in a RuntimeException instead.
         */
        private Integer getLayoutIdForClass(Class<? extends RecyclerItem>cls) {
        try {
            Method m = cls.getMethod("getLayoutId");
            if (!Modifier.isStatic(m.getModifiers())) {
                return null;
            }

            return (Integer)m.invoke(null);

        } catch (NoSuchMethodException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        } catch (InvocationTargetException e) {
            throw new RuntimeException("getLayoutId failed to execute on " + cls, e);
        }
        return null;
    }

    public View getLayout(Context context, ViewGroup parent) {
        if (getLayoutMethod != null) {
            try {
                return (View)getLayoutMethod.invoke(null, context, parent);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        // attachToRoot is false, so the parent supplies layout params but the caller still has to
        // add the view.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    public int getType(){
        return ordinal() + BASE_ID;
    }

    /**
     * The class must be one of the listed constants. Otherwise the lookup yields null and this
     * call throws NullPointerException.
     */
    public static int getType(Class<? extends RecyclerItem> klass) {
        return getEnumForClass(klass).getType();
    }

    public static int getType(RecyclerItem item) {
        return getEnumForClass(item.getClass()).getType();
    }
}
