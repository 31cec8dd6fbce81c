/*
 * Stand-in for the EntityContainer of the Lazy Query Container add-on (Vaadin 6), which no registry
 * here serves, written from its callers in the web client (AdminUsersController, UserController)
 * and built on core Vaadin and JPA only: a read-only, lazily loaded container over one entity class.
 * Item ids are the Integer row indexes 0..size()-1 of "SELECT e FROM <Entity> e [WHERE <filter>]
 * ORDER BY <sort>, <native sort>, <id>"; rows are loaded a batch at a time with
 * setFirstResult/setMaxResults, and size() is a COUNT query, both kept until refresh, filter or
 * sort. Items expose the registered properties read through the entity's getters.
 */
package org.vaadin.addons.lazyquerycontainer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;

@SuppressWarnings("serial")
public class EntityContainer<T> implements Container.Indexed, Container.Sortable,
    Container.ItemSetChangeNotifier {

  /** How many loaded batches are kept; older ones are loaded again when needed. */
  private static final int                           MAX_CACHED_BATCHES = 32;

  private final transient EntityManager              entityManager;
  private final Class<T>                             entityClass;
  private final String                               entityName;
  private final String                               idAttribute;
  private final Set<String>                          persistentAttributes;
  private final int                                  batchSize;
  private final Object[]                             nativeSortPropertyIds;
  private final boolean[]                            nativeSortPropertyAscendingStates;

  private final Map<Object, Class<?>>                propertyTypes      = new LinkedHashMap<Object, Class<?>>();
  private final Map<Object, Object>                  propertyDefaults   = new HashMap<Object, Object>();
  private final transient Map<Object, Method>        getters            = new HashMap<Object, Method>();

  private Object[]                                   sortPropertyIds    = new Object[0];
  private boolean[]                                  sortAscendingStates = new boolean[0];
  private String                                     whereCriteria;
  private Map<String, Object>                        whereParameters;

  private int                                        size               = -1;
  private final Map<Integer, List<T>>                batches            = new LinkedHashMap<Integer, List<T>>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, List<T>> eldest) {
      return size() > MAX_CACHED_BATCHES;
    }
  };
  private final List<Container.ItemSetChangeListener> listeners         = new ArrayList<Container.ItemSetChangeListener>();

  /** em: the caller's EntityManager (the container queries through it; the caller closes it). */
  public EntityContainer(EntityManager entityManager, Class<T> entityClass, int batchSize,
      Object[] nativeSortPropertyIds, boolean[] nativeSortPropertyAscendingStates) {
    this.entityManager = entityManager;
    this.entityClass = entityClass;
    this.batchSize = batchSize > 0 ? batchSize : 100;
    this.nativeSortPropertyIds = nativeSortPropertyIds != null ? nativeSortPropertyIds : new Object[0];
    this.nativeSortPropertyAscendingStates = nativeSortPropertyAscendingStates != null
        ? nativeSortPropertyAscendingStates : new boolean[0];
    Entity entity = entityClass.getAnnotation(Entity.class);
    this.entityName = entity != null && entity.name().length() > 0 ? entity.name() : entityClass.getSimpleName();
    String id = null;
    Set<String> attributes = new LinkedHashSet<String>();
    for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
            || field.isAnnotationPresent(javax.persistence.Transient.class)) {
          continue;
        }
        attributes.add(field.getName());
        if (id == null && field.isAnnotationPresent(Id.class)) {
          id = field.getName();
        }
      }
    }
    this.idAttribute = id;
    this.persistentAttributes = attributes;
  }

  /** Registers a read-only property read through the entity's getter (propertyId = bean property name). */
  public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) {
    if (propertyTypes.containsKey(propertyId)) {
      return false;
    }
    propertyTypes.put(propertyId, type);
    propertyDefaults.put(propertyId, defaultValue);
    return true;
  }

  /** JPQL condition on alias e, parameters by name; null clears. Refreshes. */
  public void filter(String whereCriteria, Map<String, Object> whereParameters) {
    this.whereCriteria = whereCriteria != null && whereCriteria.trim().length() > 0 ? whereCriteria : null;
    this.whereParameters = whereParameters != null ? new HashMap<String, Object>(whereParameters) : null;
    refresh();
  }

  /** Clears cached batches and the EntityManager's cache, re-counts; fires ItemSetChange. */
  public void refresh() {
    batches.clear();
    entityManager.clear();
    size = count();
    fireItemSetChange();
  }

  /** The entity at that index, or null outside 0..size()-1. */
  public T getEntity(int index) {
    if (index < 0 || index >= size()) {
      return null;
    }
    int batch = index / batchSize;
    List<T> rows = batches.get(batch);
    if (rows == null) {
      rows = loadBatch(batch);
      batches.put(batch, rows);
    }
    int offset = index % batchSize;
    return offset < rows.size() ? rows.get(offset) : null;
  }

  // Queries

  private String fromWhere() {
    return " FROM " + entityName + " e" + (whereCriteria != null ? " WHERE " + whereCriteria : "");
  }

  private void setParameters(Query query) {
    if (whereParameters != null) {
      for (Map.Entry<String, Object> parameter : whereParameters.entrySet()) {
        query.setParameter(parameter.getKey(), parameter.getValue());
      }
    }
  }

  private int count() {
    Query query = entityManager.createQuery("SELECT COUNT(e)" + fromWhere());
    setParameters(query);
    return ((Number) query.getSingleResult()).intValue();
  }

  private List<T> loadBatch(int batch) {
    StringBuilder orderBy = new StringBuilder();
    Set<Object> ordered = new LinkedHashSet<Object>();
    appendOrder(orderBy, ordered, sortPropertyIds, sortAscendingStates);
    appendOrder(orderBy, ordered, nativeSortPropertyIds, nativeSortPropertyAscendingStates);
    if (idAttribute != null) {
      // The id makes the order total, so the batches neither overlap nor skip rows.
      appendOrder(orderBy, ordered, new Object[] { idAttribute }, new boolean[] { true });
    }
    TypedQuery<T> query = entityManager.createQuery("SELECT e" + fromWhere() + orderBy, entityClass);
    setParameters(query);
    query.setFirstResult(batch * batchSize);
    query.setMaxResults(batchSize);
    return new ArrayList<T>(query.getResultList());
  }

  private static void appendOrder(StringBuilder orderBy, Set<Object> ordered, Object[] ids, boolean[] ascending) {
    for (int i = 0; i < ids.length; i++) {
      if (!ordered.add(ids[i])) {
        continue;
      }
      orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ").append("e.").append(ids[i])
          .append(i < ascending.length && !ascending[i] ? " DESC" : " ASC");
    }
  }

  // Items

  private Object readProperty(T entity, Object propertyId) {
    Method getter = getters.get(propertyId);
    if (getter == null && !getters.containsKey(propertyId)) {
      getter = findGetter(propertyId.toString());
      getters.put(propertyId, getter);
    }
    if (getter == null) {
      return propertyDefaults.get(propertyId);
    }
    try {
      return getter.invoke(entity);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + propertyId + " of " + entityName, e);
    }
  }

  private Method findGetter(String name) {
    String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (String prefix : new String[] { "get", "is" }) {
      try {
        return entityClass.getMethod(prefix + suffix);
      } catch (NoSuchMethodException e) {
        // try the next prefix
      }
    }
    return null;
  }

  private class EntityItem implements Item {
    private final T entity;

    EntityItem(T entity) {
      this.entity = entity;
    }

    public Property getItemProperty(Object id) {
      return propertyTypes.containsKey(id) ? new EntityProperty(entity, id) : null;
    }

    public Collection<?> getItemPropertyIds() {
      return getContainerPropertyIds();
    }

    public boolean addItemProperty(Object id, Property property) {
      throw new UnsupportedOperationException();
    }

    public boolean removeItemProperty(Object id) {
      throw new UnsupportedOperationException();
    }
  }

  private class EntityProperty implements Property {
    private final T      entity;
    private final Object propertyId;

    EntityProperty(T entity, Object propertyId) {
      this.entity = entity;
      this.propertyId = propertyId;
    }

    public Object getValue() {
      return readProperty(entity, propertyId);
    }

    public void setValue(Object newValue) throws ReadOnlyException {
      throw new ReadOnlyException();
    }

    public Class<?> getType() {
      return propertyTypes.get(propertyId);
    }

    public boolean isReadOnly() {
      return true;
    }

    public void setReadOnly(boolean newStatus) {
    }

    @Override
    public String toString() {
      Object value = getValue();
      return value == null ? null : value.toString();
    }
  }

  // Container

  public Item getItem(Object itemId) {
    if (!(itemId instanceof Integer)) {
      return null;
    }
    T entity = getEntity((Integer) itemId);
    return entity == null ? null : new EntityItem(entity);
  }

  public Collection<?> getContainerPropertyIds() {
    return Collections.unmodifiableSet(propertyTypes.keySet());
  }

  public Collection<?> getItemIds() {
    return new AbstractList<Integer>() {
      @Override
      public Integer get(int index) {
        return index;
      }

      @Override
      public int size() {
        return EntityContainer.this.size();
      }
    };
  }

  public Property getContainerProperty(Object itemId, Object propertyId) {
    Item item = getItem(itemId);
    return item == null ? null : item.getItemProperty(propertyId);
  }

  public Class<?> getType(Object propertyId) {
    return propertyTypes.get(propertyId);
  }

  public int size() {
    if (size < 0) {
      size = count();
    }
    return size;
  }

  public boolean containsId(Object itemId) {
    return itemId instanceof Integer && (Integer) itemId >= 0 && (Integer) itemId < size();
  }

  public Item addItem(Object itemId) {
    throw new UnsupportedOperationException();
  }

  public Object addItem() {
    throw new UnsupportedOperationException();
  }

  public boolean removeItem(Object itemId) {
    throw new UnsupportedOperationException();
  }

  public boolean removeContainerProperty(Object propertyId) {
    throw new UnsupportedOperationException();
  }

  public boolean removeAllItems() {
    throw new UnsupportedOperationException();
  }

  // Container.Ordered

  public Object nextItemId(Object itemId) {
    return containsId(itemId) && (Integer) itemId + 1 < size() ? (Integer) itemId + 1 : null;
  }

  public Object prevItemId(Object itemId) {
    return containsId(itemId) && (Integer) itemId > 0 ? (Integer) itemId - 1 : null;
  }

  public Object firstItemId() {
    return size() > 0 ? 0 : null;
  }

  public Object lastItemId() {
    return size() > 0 ? size() - 1 : null;
  }

  public boolean isFirstId(Object itemId) {
    return size() > 0 && Integer.valueOf(0).equals(itemId);
  }

  public boolean isLastId(Object itemId) {
    return size() > 0 && Integer.valueOf(size() - 1).equals(itemId);
  }

  public Object addItemAfter(Object previousItemId) {
    throw new UnsupportedOperationException();
  }

  public Item addItemAfter(Object previousItemId, Object newItemId) {
    throw new UnsupportedOperationException();
  }

  // Container.Indexed

  public int indexOfId(Object itemId) {
    return containsId(itemId) ? (Integer) itemId : -1;
  }

  public Object getIdByIndex(int index) {
    return index;
  }

  public Object addItemAt(int index) {
    throw new UnsupportedOperationException();
  }

  public Item addItemAt(int index, Object newItemId) {
    throw new UnsupportedOperationException();
  }

  // Container.Sortable

  /** Orders by these registered entity attributes (JPQL ORDER BY e.<id>), then by the native sort. */
  public void sort(Object[] propertyId, boolean[] ascending) {
    List<Object> ids = new ArrayList<Object>();
    List<Boolean> states = new ArrayList<Boolean>();
    Collection<?> sortable = getSortableContainerPropertyIds();
    for (int i = 0; i < propertyId.length; i++) {
      if (sortable.contains(propertyId[i])) {
        ids.add(propertyId[i]);
        states.add(i < ascending.length ? ascending[i] : true);
      }
    }
    sortPropertyIds = ids.toArray();
    sortAscendingStates = new boolean[states.size()];
    for (int i = 0; i < sortAscendingStates.length; i++) {
      sortAscendingStates[i] = states.get(i);
    }
    batches.clear();
    fireItemSetChange();
  }

  /** The registered properties that are persistent attributes of the entity. */
  public Collection<?> getSortableContainerPropertyIds() {
    List<Object> sortable = new ArrayList<Object>();
    for (Object id : propertyTypes.keySet()) {
      if (persistentAttributes.contains(id)) {
        sortable.add(id);
      }
    }
    return sortable;
  }

  // Container.ItemSetChangeNotifier

  public void addListener(Container.ItemSetChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(Container.ItemSetChangeListener listener) {
    listeners.remove(listener);
  }

  private void fireItemSetChange() {
    Container.ItemSetChangeEvent event = new Container.ItemSetChangeEvent() {
      public Container getContainer() {
        return EntityContainer.this;
      }
    };
    for (Container.ItemSetChangeListener listener : new ArrayList<Container.ItemSetChangeListener>(listeners)) {
      listener.containerItemSetChange(event);
    }
  }
}
