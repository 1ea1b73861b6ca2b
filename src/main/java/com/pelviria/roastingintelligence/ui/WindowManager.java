package com.pelviria.roastingintelligence.ui;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages multiple windows. The aim is to centralize common operations such
 * as tracking and accessing the windows currently showing to the user.
 * 
 */
public final class WindowManager {
   /**
    * Used for any blank id, so several windows can share this id and getWindow then returns just
    * one of them.
    */
   private static final String DEFAULT_ID = "managed-window-default-id";
   private static final String MANAGED_ID_PROPERTY = "managed-window-id";

   
   /**
    * Holder class for the lazily created singleton instance.
    */
   private final static class WindowManagerHolder {
      /**
       * The JVM initialises this holder only on the first call to get(), and class initialisation
       * runs once, so no explicit locking is needed.
       */
      private static final WindowManager INSTANCE = new WindowManager();
   }
   
   
   /**
    * Lazily instantiates the unique instance of the WindowManager class.
    * This avoids synchronization issues.
    * 
    * @return An instance of this singleton.
    */
   public static WindowManager get() {
      return WindowManagerHolder.INSTANCE;
   }


   /**
    * Map of all the JavaFX windows currently showed to the user.
    * 
    * Note that the data structure is declared as a 
    * {@link Collections#synchronizedMap(Map) synchronized map} as windows
    * are opened and closed in the JavaFX application thread (UI thread).
    * This assumes we may need to access it directly from other threads (eg.
    * for fetching a window on demand).
    */
   private final Map<Window, String> showingWindowToIdMap =
         Collections.synchronizedMap(new WeakHashMap<>());

   /**
    * Kept as a field so unregister can pass the same instance to removeEventFilter; a fresh lambda
    * would not match and would stay attached.
    */
   private final EventHandler<WindowEvent> onHiddenHandler;

   private final EventHandler<WindowEvent> onShownHandler;

   /**
    * When locked, no more windows can be registered.
    */
   private volatile boolean locked;


   
   
   private WindowManager() {
      locked = false;
      onHiddenHandler = e -> onWindowHidden(e);
      onShownHandler = e -> onWindowShown(e);
   }
   
   
   /**
    * Returns the first window matching the specified id.
    * 
    * @param id Window id to match.
    */
   public Optional<Window> getWindow(final String id) {
      Objects.requireNonNull(id, "Null 'id' parameter.");

      // With duplicate ids, the window returned depends on map iteration order, not on
      // registration order; empty when nothing matches.
      return showingWindowToIdMap.entrySet().stream()
            .filter(e -> id.equals(e.getValue()))
            .map(e -> e.getKey())
            .findFirst();
   }
   
   
   /**
    * Thread safe method to check if the manager is locked (i.e.:
    * cannot register new windows).
    * 
    * @return True if currently locked, false otherwise.
    */
   public synchronized boolean isLocked() {
      return this.locked;
   }
   
   
   /**
    * Returns true if the specified windows with that id is currently showing.
    * 
    * @param id The id to compare to the map of registered windows.
    * @return True if there is a showing window with that id, false otherwise.
    */
   public boolean isShowing(final String id) {
      return showingWindowToIdMap.containsValue(Objects.requireNonNull(id, "Null 'id' parameter."));      
   }
   
   
   /**
    * Locks the manager so it cannot receive new windows. Thread safe method.
    *
    * @see #unlock()
    */
   public synchronized void lock() {
      this.locked = true;
   }


   /**
    * Adds a managed window, saving it to the {@link #showingWindowToIdMap},
    * symbolically pairing the window with the specified id.
    *
    * The id is stored in the window's {@link Window#getProperties() properties}
    * under the {@link #MANAGED_ID_PROPERTY} key; a blank id is replaced by
    * {@link #DEFAULT_ID}.
    *
    * If the window is not showing yet, it is only added to the map once the
    * {@link WindowEvent#WINDOW_SHOWN} event is received.
    *
    * @param window The window to manage.
    * @param id A window id (optional).
    *
    * @return True if the registration state is ok, false otherwise.
    */
   public boolean register(final Window window, final String id) {
      // The lock is checked before the null check, so a locked manager returns false even for a
      // null window.
      if (isLocked()) {
         return false;
      }

      Objects.requireNonNull(window, "Null 'window' parameter.");

      // Null, empty and whitespace-only ids all become DEFAULT_ID; registering again overwrites
      // the stored id.
      window.getProperties().put(MANAGED_ID_PROPERTY, StringUtils.isBlank(id)
            ? DEFAULT_ID
            : id);

      // Hiding the window unregisters it, so a window shown again later is not tracked unless it
      // is registered again.
      window.addEventFilter(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);

      if (window.isShowing()) {
         showingWindowToIdMap.put(window,
               (String) window.getProperties().getOrDefault(
               MANAGED_ID_PROPERTY, MANAGED_ID_PROPERTY));         
      } else {
         // The window is not tracked until it is shown; onWindowShown then adds it using the id
         // stored in its properties above.
         window.addEventFilter(WindowEvent.WINDOW_SHOWN, onShownHandler);
      }

      return true;
   }
   
   
   /**
    * Returns a read-only copy of all currently managed windows.
    *
    * @return A set of all showing windows.
    */
   public Set<Window> showingWindows() {
      // A snapshot: later opens and closes do not change the returned set.
      return Set.copyOf(this.showingWindowToIdMap.keySet());
   }

   
   /**
    * Unblocks the manager so it can receive new windows.
    *
    * @see #lock()
    */
   public synchronized void unlock() {
      this.locked = false;
   }


   /**
    * Removes all data linked to the specified window. Also removes the reference from
    * the {@link #showingWindowToIdMap} map and all custom registered handlers.
    *
    * @param window The window to unregister.
    *
    * @return The specified window.
    */
   public Window unregister(final Window window) {
      Objects.requireNonNull(window, "Null 'window' parameter.");

      // Both filters are removed, so this works whether the window was registered before or after
      // it was shown.
      window.removeEventFilter(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);
      window.removeEventFilter(WindowEvent.WINDOW_SHOWN, onShownHandler);
      showingWindowToIdMap.remove(window);

      return window;
   }
   
   
   private void onWindowShown(final WindowEvent e) {
      // The filters are added on the window itself, so the event source is the managed window.
      Window window = (Window) e.getSource();
      
      showingWindowToIdMap.put(window,
         (String) window.getProperties().getOrDefault(MANAGED_ID_PROPERTY,
         MANAGED_ID_PROPERTY));
   }


   private void onWindowHidden(final WindowEvent e) {
      unregister((Window) e.getSource());
   }
}
