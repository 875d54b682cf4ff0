/*
 * Groups ConfigEntry objects under one key and stores them in a private SharedPreferences file
 * named "Cnf_" plus that key. Each new store is added to the static registry and key set. If the
 * key is already present, checkUniqueKey replaces an older store of the same class and throws for
 * a store of another class. loadAll and saveAll pass the same preferences to every entry, and
 * notifyListeners tells every registered listener.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Configuration collection. Allows to load and save options.
 */
public abstract class ConfigStore {

  public static abstract class ConfigListener {

    public abstract void onChanged();
  }

  /**
   * Both collections are static and shared by every store. The constructor updates them while
   * synchronized on registry.
   */
  public final static Set<String> keys = new HashSet<>();
  public final static List<ConfigStore> registry = new ArrayList<>();
  public final SharedPreferences prefs;
  public final GrowArray<ConfigEntry> entries;
  public final GrowArray<ConfigListener> listeners;
  public final String key;


  public ConfigStore(final ConfigKey kind) {
    this(buildKey(kind), kind);
  }


  public interface ConfigKey {

    String name();


    String getKey();
  }


  /**
   * checkUniqueKey runs before this store adds itself, so an older store of the same class is
   * dropped and this one takes its place. Without an application context, prefs is null and
   * loading and saving do nothing.
   */
  public ConfigStore(final String key, final ConfigKey kind) {
    this.listeners = GrowArray.create(ConfigListener.class);
    this.entries = GrowArray.create(ConfigEntry.class);
    this.key = key;
    checkUniqueKey();
    if (AppContext.getContext() == null) {
      prefs = null;
    } else {
      prefs = AppContext.getContext().getSharedPreferences("Cnf_" + this.key, Context.MODE_PRIVATE);
    }
    synchronized (registry) {
      registry.add(this);
      keys.add(this.key);
    }
  }


  /**
   * Example: a kind of class de.evnelia.Keys with constant GENERAL gives "KeysGENERAL". If the
   * class name has no dot, or its only dot is at position 0, the full name is used.
   */
  public static String buildKey(final ConfigKey kind) {
    String name = kind.getClass().getName();
    int pos = name.lastIndexOf('.');
    if (pos <= 0) {
      return name + kind.name();
    }
    return name.substring(pos + 1) + kind.name();
  }


  public final GrowArray<ConfigEntry> entries() {
    return this.entries;
  }


  public void loadAll() {
    if (prefs == null) {
      return;
    }
    for (ConfigEntry entry : entries) {
      entry.load(prefs);
    }
  }


  /**
   * The file is cleared and committed first, so keys of entries that no longer exist do not
   * survive. Every entry then writes into the same editor, followed by a second synchronous
   * commit.
   */
  @SuppressLint("ApplySharedPref")
  public void saveAll() {
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.commit();
    for (ConfigEntry entry : this.entries) {
      entry.save(editor);
    }
    editor.commit();
  }


  /**
   * A listener that is already in the list is not added again.
   */
  public final void addListener(final ConfigListener listener) {
    int pos = listeners.indexOf(listener);
    if (pos < 0) {
      listeners.add(listener);
    }
  }


  public final void notifyListeners() {
    for (ConfigListener listen : listeners) {
      listen.onChanged();
    }
  }


  /**
   * Matches by identity, not equals, and returns the first match, or null when no entry holds this
   * value.
   */
  public final ConfigEntry findEntry(final ConfigValue value) {
    for (ConfigEntry entry : this.entries) {
      if (entry.getValue() == value) {
        return entry;
      }
    }
    return null;
  }


  /**
   * Appends without checking for duplicates and returns the same entry.
   */
  public ConfigEntry register(final ConfigEntry entry, final ConfigValue value) {
    entries.add(entry);
    return entry;
  }


  /**
   * If another store already uses this key and has the same class, it is removed from both static
   * collections so the constructor can add this store in its place. A store of another class
   * causes an AssertionError.
   */
  public final void checkUniqueKey() {
    if (!keys.contains(this.key)) {
      return;
    }

    ConfigStore old = null;
    for (ConfigStore c : registry) {
      if (c.key.equals(this.key)) {
        old = c;
        break;
      }
    }
    if (old.getClass().getName().equals(this.getClass().getName())) {
      registry.remove(old);
      keys.remove(key);
      return;
    }
    throw new AssertionError(String.format("Config object with key '%s' exists!", this.key));
  }
}
