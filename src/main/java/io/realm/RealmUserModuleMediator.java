/*
 * Routes each model-level operation that Realm asks of this module to the proxy class for one of
 * eight fixed model classes. The operations are schema description, column info, field names,
 * proxy construction, copying, inserting, JSON import and detached copies. Each method gets a
 * Class, either as an argument or from the object it is given, and walks the same ordered chain of
 * exact equals checks. The first match calls that model's proxy's static method; when nothing
 * matches, the method throws whatever getMissingProxyClassException returns. The only state kept
 * here is the immutable MODEL_CLASSES set, built once when the class loads. newInstance also fills
 * the shared BaseRealm object context for the length of one proxy construction.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups the eight models into one Realm module and extends RealmProxyMediator, so every override
 * below has to cover the same eight classes. A model added to MODEL_CLASSES or
 * getExpectedObjectSchemaInfoMap also needs a branch in each dispatch chain; without one, that
 * method falls through to the missing-proxy throw for the new class.
 */
@RealmModule
class RealmUserModuleMediator extends RealmProxyMediator {

    /**
     * Holds the fixed set of model classes this module serves; getModelClasses returns it
     * directly. Because it is wrapped as unmodifiable, callers cannot add or remove classes
     * through the returned reference.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Initial capacity 8 matches the eight add calls below. The order of the adds does not
        // matter, because a HashSet keeps no insertion order.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(8);
        modelClasses.add(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class);
        modelClasses.add(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class);
        modelClasses.add(com.lannoren.appmakerstorenative.data.realm.Photo.class);
        modelClasses.add(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class);
        modelClasses.add(com.lannoren.appmakerstorenative.data.user_realm.Points.class);
        modelClasses.add(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class);
        modelClasses.add(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class);
        modelClasses.add(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class);
        // The set is published only after all eight adds, so no reader ever sees a partly filled
        // MODEL_CLASSES.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh map on each call from model class to the schema its proxy expects, so callers
     * may change the returned map without affecting later calls.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Capacity 8 matches the eight put calls. Each key appears once, so every class maps to
        // exactly one expected schema.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(8);
        infoMap.put(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class, io.realm.SessionTokenRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class, io.realm.RealmUserRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lannoren.appmakerstorenative.data.realm.Photo.class, io.realm.PhotoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class, io.realm.UserTokenRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lannoren.appmakerstorenative.data.user_realm.Points.class, io.realm.PointsRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class, io.realm.EndUserCustomFieldRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class, io.realm.BookingFieldsRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class, io.realm.PointDetailsRealmProxy.getExpectedObjectSchemaInfo());
        // The map is returned as a plain mutable HashMap, unlike MODEL_CLASSES, which is wrapped.
        return infoMap;
    }

    /**
     * Gives back the ColumnInfo for one model class, built by that model's proxy from the supplied
     * OsSchemaInfo. The schemaInfo is passed through unchanged.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // The inherited checkClass runs before any branch, so its outcome applies to clazz before
        // any proxy is consulted.
        checkClass(clazz);

        // The comparison uses equals on Class objects, so only the exact model class matches. A
        // subclass of SessionToken, for example, fails every branch and reaches the throw at the
        // end.
        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            return io.realm.SessionTokenRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            return io.realm.RealmUserRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            return io.realm.PhotoRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            return io.realm.UserTokenRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            return io.realm.PointsRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            return io.realm.EndUserCustomFieldRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            return io.realm.BookingFieldsRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            return io.realm.PointDetailsRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached only when clazz is none of the eight model classes. The exception comes from
            // the inherited helper, which receives the offending class.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the field-name list that the matching proxy reports for the model. It uses the same
     * checkClass-then-chain pattern as createColumnInfo.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            return io.realm.SessionTokenRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            return io.realm.RealmUserRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            return io.realm.PhotoRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            return io.realm.UserTokenRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            return io.realm.PointsRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            return io.realm.EndUserCustomFieldRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            return io.realm.BookingFieldsRealmProxy.getFieldNames();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            return io.realm.PointDetailsRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the name string that the matching proxy's getSimpleClassName reports for the model
     * class.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            return io.realm.SessionTokenRealmProxy.getSimpleClassName();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            return io.realm.RealmUserRealmProxy.getSimpleClassName();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            return io.realm.PhotoRealmProxy.getSimpleClassName();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            return io.realm.UserTokenRealmProxy.getSimpleClassName();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            return io.realm.PointsRealmProxy.getSimpleClassName();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            return io.realm.EndUserCustomFieldRealmProxy.getSimpleClassName();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            return io.realm.BookingFieldsRealmProxy.getSimpleClassName();
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            return io.realm.PointDetailsRealmProxy.getSimpleClassName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds an empty proxy object for clazz tied to a given realm, row and column info. Those
     * values are not passed to the proxy constructor; they are placed in the shared object context
     * for the duration of the call.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Obtains the context object once, so the set and clear below work on the same instance.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before checkClass and before any constructor runs. It sits
            // inside the try, so the finally block clears it even when checkClass or the
            // missing-proxy branch throws. baseRealm is declared as Object and is cast to
            // BaseRealm here, so a value of any other type fails at this cast with
            // ClassCastException.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Placed inside the try, so a rejection by checkClass still reaches the finally that
            // clears the context.
            checkClass(clazz);

            if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
                // clazz.cast works because the proxy instance is assignable to the requested model
                // type. A RealmUser request, for example, returns a RealmUserRealmProxy typed as
                // RealmUser.
                return clazz.cast(new io.realm.SessionTokenRealmProxy());
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
                return clazz.cast(new io.realm.RealmUserRealmProxy());
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
                return clazz.cast(new io.realm.PhotoRealmProxy());
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
                return clazz.cast(new io.realm.UserTokenRealmProxy());
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
                return clazz.cast(new io.realm.PointsRealmProxy());
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
                return clazz.cast(new io.realm.EndUserCustomFieldRealmProxy());
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
                return clazz.cast(new io.realm.BookingFieldsRealmProxy());
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
                return clazz.cast(new io.realm.PointDetailsRealmProxy());
            } else {
                // Any request for a class outside the eight ends here, and the context is still
                // cleared by the finally below.
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally means no realm, row or column info set for this call remains in
            // the context after it, whether construction succeeded or threw.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set rather than a copy, so every caller sees the same
     * instance.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies obj into realm, or updates the existing row when update is true, by delegating to the
     * matching proxy's copyOrUpdate. The cache is passed through so the proxy can work out which
     * objects have already been handled. There is no checkClass call here; the class is taken from
     * obj itself.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // The chain tests the resolved clazz, not obj's runtime class. Two cases show the
        // difference. An unmanaged RealmUser resolves to RealmUser.class directly. A
        // RealmUserRealmProxy resolves to its superclass, RealmUser. Both land in the same branch.
        // A null obj fails earlier, at obj.getClass(), with NullPointerException.
        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            return clazz.cast(io.realm.SessionTokenRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.SessionToken) obj, update, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            return clazz.cast(io.realm.RealmUserRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.RealmUser) obj, update, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            return clazz.cast(io.realm.PhotoRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.realm.Photo) obj, update, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            return clazz.cast(io.realm.UserTokenRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.UserToken) obj, update, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            return clazz.cast(io.realm.PointsRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.Points) obj, update, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            return clazz.cast(io.realm.EndUserCustomFieldRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.realm.EndUserCustomField) obj, update, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            return clazz.cast(io.realm.BookingFieldsRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.BookingFields) obj, update, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            return clazz.cast(io.realm.PointDetailsRealmProxy.copyOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.PointDetails) obj, update, cache));
        } else {
            // A model object whose resolved class is not exactly one of the eight ends here. That
            // includes an unmanaged subclass of a model class, because getClass() then returns the
            // subclass.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object by routing on its resolved class to the proxy's single-object insert. The
     * cache argument is handed to the proxy unchanged, so a caller inserting several related
     * objects can share one map across calls.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

        // The cast to the model type is safe at this point: clazz is exactly SessionToken.class,
        // and clazz came from object itself or from its superclass.
        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            io.realm.SessionTokenRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.SessionToken) object, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            io.realm.RealmUserRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.RealmUser) object, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            io.realm.PhotoRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.realm.Photo) object, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            io.realm.UserTokenRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.UserToken) object, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            io.realm.PointsRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.Points) object, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            io.realm.EndUserCustomFieldRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.realm.EndUserCustomField) object, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            io.realm.BookingFieldsRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.BookingFields) object, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            io.realm.PointDetailsRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.PointDetails) object, cache);
        } else {
            // Reached when object's resolved class is not one of the eight. Nothing has been
            // passed to any proxy by then.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection. The first element picks the proxy, and that proxy handles the
     * first element on its own and then the rest of the collection. An empty collection does
     * nothing: the iterator has no first element and no proxy is called.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // Only one iterator is used for the whole collection. Advancing it past the first element
        // is what keeps that element from being handed to the proxy a second time in the bulk call
        // below.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // A single cache, sized to the collection, is shared by the first-element insert and the
        // bulk insert, so both calls record their work in the same map.
        Map<RealmModel,Long> cache = new HashMap<RealmModel,Long>(objects.size());
        // The routing class comes from the first element only, and every later element goes to
        // that same proxy. Take a list of three RealmUser objects: the first goes through
        // RealmUserRealmProxy.insert on its own, and the remaining two are passed as the iterator
        // in a single call.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            // This chain mirrors the single-object insert but writes into the shared cache built
            // above rather than one from the caller.
            if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
                io.realm.SessionTokenRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.SessionToken) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
                io.realm.RealmUserRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.RealmUser) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
                io.realm.PhotoRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.realm.Photo) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
                io.realm.UserTokenRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.UserToken) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
                io.realm.PointsRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.Points) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
                io.realm.EndUserCustomFieldRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.realm.EndUserCustomField) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
                io.realm.BookingFieldsRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.BookingFields) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
                io.realm.PointDetailsRealmProxy.insert(realm, (com.lannoren.appmakerstorenative.data.user_realm.PointDetails) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // When the collection had exactly one element, this check is false and the proxy's
            // iterator-based insert is never called.
            if (iterator.hasNext()) {
                if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
                    // The iterator now points at the second element. The proxy receives it
                    // together with the cache that already holds the first element's entry.
                    io.realm.SessionTokenRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
                    io.realm.RealmUserRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
                    io.realm.PhotoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
                    io.realm.UserTokenRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
                    io.realm.PointsRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
                    io.realm.EndUserCustomFieldRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
                    io.realm.BookingFieldsRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
                    io.realm.PointDetailsRealmProxy.insert(realm, iterator, cache);
                } else {
                    // The class here is the one already matched above, so this branch can be
                    // reached only if the two chains disagree. A new model needs a branch in both
                    // chains.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same routing as insert(Realm, RealmModel, Map), but each proxy is asked for its
     * insertOrUpdate, so an object that matches an existing row is updated rather than added as
     * new.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel,Long> cache) {

        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (obj instanceof RealmObjectProxy) ? (Class<RealmModel>) obj.getClass().getSuperclass() : (Class<RealmModel>) obj.getClass();


        // The class is resolved the same way as in insert: a proxy maps to its superclass, and any
        // other object keeps its own runtime class.
        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            io.realm.SessionTokenRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.SessionToken) obj, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            io.realm.RealmUserRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.RealmUser) obj, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            io.realm.PhotoRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.realm.Photo) obj, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            io.realm.UserTokenRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.UserToken) obj, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            io.realm.PointsRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.Points) obj, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            io.realm.EndUserCustomFieldRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.realm.EndUserCustomField) obj, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            io.realm.BookingFieldsRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.BookingFields) obj, cache);
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            io.realm.PointDetailsRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.PointDetails) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate. It splits the work exactly as the collection insert does:
     * the first element on its own, then the remainder through one iterator, with one shared
     * cache. An empty collection returns without calling any proxy.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Sized from objects.size() before iteration starts. For an empty collection the map is
        // created but never used.
        Map<RealmModel,Long> cache = new HashMap<RealmModel,Long>(objects.size());
        // Every element is routed by the first element's class. A collection mixing model types
        // still has all of its later elements sent to the first element's proxy, not checked one
        // by one.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();

            if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
                io.realm.SessionTokenRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.SessionToken) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
                io.realm.RealmUserRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.RealmUser) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
                io.realm.PhotoRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.realm.Photo) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
                io.realm.UserTokenRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.UserToken) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
                io.realm.PointsRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.Points) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
                io.realm.EndUserCustomFieldRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.realm.EndUserCustomField) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
                io.realm.BookingFieldsRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.BookingFields) object, cache);
            } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
                io.realm.PointDetailsRealmProxy.insertOrUpdate(realm, (com.lannoren.appmakerstorenative.data.user_realm.PointDetails) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Skipped for a single-element collection, which is handled completely by the call
            // above.
            if (iterator.hasNext()) {
                if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
                    // Passes the iterator that has already moved past the first element, so the
                    // proxy continues from the second element and does not repeat the first.
                    io.realm.SessionTokenRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
                    io.realm.RealmUserRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
                    io.realm.PhotoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
                    io.realm.UserTokenRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
                    io.realm.PointsRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
                    io.realm.EndUserCustomFieldRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
                    io.realm.BookingFieldsRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
                    io.realm.PointDetailsRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates an object of clazz from a JSONObject, or updates an existing one when update is
     * true, through the matching proxy. A JSONException raised on the way propagates to the caller
     * unchanged.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class is checked before any JSON is read, so an unsupported class is met before any
        // proxy is called.
        checkClass(clazz);

        // The update flag and the JSON object are passed through untouched. Whether an existing
        // row is reused is decided inside the proxy.
        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            return clazz.cast(io.realm.SessionTokenRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            return clazz.cast(io.realm.RealmUserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            return clazz.cast(io.realm.PhotoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            return clazz.cast(io.realm.UserTokenRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            return clazz.cast(io.realm.PointsRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            return clazz.cast(io.realm.EndUserCustomFieldRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            return clazz.cast(io.realm.BookingFieldsRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            return clazz.cast(io.realm.PointDetailsRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads one object of clazz from an Android JsonReader through the matching proxy. IOException
     * from the reader propagates to the caller. There is no update flag, so each call goes only
     * through the proxy's create path.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // Checked before the reader is touched, so a rejection here leaves the stream where it
        // was.
        checkClass(clazz);

        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            return clazz.cast(io.realm.SessionTokenRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            return clazz.cast(io.realm.RealmUserRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            return clazz.cast(io.realm.PhotoRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            return clazz.cast(io.realm.UserTokenRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            return clazz.cast(io.realm.PointsRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            return clazz.cast(io.realm.EndUserCustomFieldRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            return clazz.cast(io.realm.BookingFieldsRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            return clazz.cast(io.realm.PointDetailsRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Produces a copy of a managed object that is not tied to any realm, following links down to
     * maxDepth levels. The cache is passed through to the proxy, which receives it along with the
     * depth values.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Unlike copyOrUpdate, this always takes the superclass without checking for
        // RealmObjectProxy, so realmObject must be a proxy instance. An unmanaged model object
        // would resolve to its parent type, match none of the eight, and reach the throw.
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.SessionToken.class)) {
            // The literal 0 is the starting depth and maxDepth is the limit. With maxDepth 1, for
            // example, the proxy starts at depth 0 for this object and may go one level into
            // linked objects.
            return clazz.cast(io.realm.SessionTokenRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.user_realm.SessionToken) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.RealmUser.class)) {
            return clazz.cast(io.realm.RealmUserRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.user_realm.RealmUser) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.Photo.class)) {
            return clazz.cast(io.realm.PhotoRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.realm.Photo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.UserToken.class)) {
            return clazz.cast(io.realm.UserTokenRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.user_realm.UserToken) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.Points.class)) {
            return clazz.cast(io.realm.PointsRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.user_realm.Points) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.realm.EndUserCustomField.class)) {
            return clazz.cast(io.realm.EndUserCustomFieldRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.realm.EndUserCustomField) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.BookingFields.class)) {
            return clazz.cast(io.realm.BookingFieldsRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.user_realm.BookingFields) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.lannoren.appmakerstorenative.data.user_realm.PointDetails.class)) {
            return clazz.cast(io.realm.PointDetailsRealmProxy.createDetachedCopy((com.lannoren.appmakerstorenative.data.user_realm.PointDetails) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Always reports true; there is no branch or state here that could make it report otherwise.
     */
    @Override
    public boolean transformerApplied() {
        // Constant result, independent of any model class or realm.
        return true;
    }
}
