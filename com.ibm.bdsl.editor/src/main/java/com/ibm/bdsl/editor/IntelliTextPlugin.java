package com.ibm.bdsl.editor;

import com.ibm.bdsl.editor.marker.IMarkerModel;
import com.ibm.bdsl.editor.marker.MarkerModel;
import com.ibm.bdsl.viewer.ColorProvider;
import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferencesHelper;

import ilog.rules.shared.util.IlrOptions;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * IntelliText plug-in / editor. Provides UI and has a lifecycle.
 */
public class IntelliTextPlugin extends AbstractUIPlugin {

    /**
     * The plug-in id.
     */
    public final static String PLUGIN_ID = "com.ibm.bdsl.editor"; //$NON-NLS-1$

    /*
     * The expanded level to expand and collapse categories (-1 means default).
     */
    public final static int CONTENTASSIST_EXPANDED_LEVEL;
    /**
     * Order of categories in content assist. Null means default.
     */
    public final static String CONTENTASSIST_CATEGORIES_ORDER;
    /*
     * The name of the property for the order of categories in content assist.
     */
    public final static String CONTENTASSIST_CATEGORIES_ORDER_NAME = "ilog.rules.studio.brleditor.text.contentassist.categoriesOrder"; //$NON-NLS-1$
    static {
        // Runs once at class load, so these options are fixed for the session; -1 and null mean
        // the defaults.
        final IlrOptions prefs = new IlrOptions(IntelliTextPlugin.class);
        CONTENTASSIST_EXPANDED_LEVEL = prefs.getIntProperty("ilog.rules.studio.brleditor.text.contentassist.expandedLevel", -1); //$NON-NLS-1$
        CONTENTASSIST_CATEGORIES_ORDER = prefs.getProperty(CONTENTASSIST_CATEGORIES_ORDER_NAME, null);
    }

    /**
     * Singleton arrangement.
     */
    private static IntelliTextPlugin plugin;
    private static HashMap<String, ImageDescriptor> images;
    private static ColorProvider colorProvider;

    /**
     * Resource bundles.
     */
    private ResourceBundle resourceBundle;

    // //////////////////////////////////////////////////////////////////
    // life cycle
    // //////////////////////////////////////////////////////////////////

    public IntelliTextPlugin() {
        super();
    }

    public void start(BundleContext context)
        throws Exception {
        super.start(context);
        // The singleton is published before messages and preferences are loaded, so code called
        // from those steps can already reach getDefault().
        plugin = this;

        loadMessages();

        initializeDefaultPreferences();
    }

    private HashMap<String, IMarkerModel> markerModels;
    private final MarkerModel defaultMarkerModel = new MarkerModel();

    // Returns the marker model registered for the given builder id, or the default model.
    public IMarkerModel getMarkerModel(final String builderId) {
        // A null type maps straight to the default model; an unknown or failed type falls back to
        // it as well, so the result is never null.
        IMarkerModel model = null;

        // Is it the default model ?
        if (builderId == null) {
            model = defaultMarkerModel;
        }

        // Is a special model needed ?
        if (model == null) {
            // no model yet
            if (markerModels == null) {
                // Extensions are read lazily on first lookup and only once; extensions installed
                // later are not seen.
                createMarkerModels();
            }
            model = markerModels.get(builderId);
        }

        // When all else fails, use the default
        if (model == null) {
            model = defaultMarkerModel;
        }
        return model;
    }

    private static final String EXTENSION_POINT_NAME = "markerModel";
    private static final String EXTENSION_POINT_TAG = "markerModel";
    private static final String BUILDER_ID_ATTRIBUTE = "builderId";
    private static final String CLASS_ATTRIBUTE = "class";

    private void createMarkerModels() {
        // Models are keyed by their builderId attribute; a later extension with the same id
        // replaces an earlier one, and an element without that attribute is stored under the null
        // key.
        this.markerModels = new HashMap<String, IMarkerModel>();
        IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        IConfigurationElement[] configurationElementsFor = extensionRegistry.getConfigurationElementsFor(PLUGIN_ID, EXTENSION_POINT_NAME);
        for (final IConfigurationElement configurationElement : configurationElementsFor) {
            if (EXTENSION_POINT_TAG.equals(configurationElement.getName())) {
                final String modelClassName = configurationElement.getAttribute(CLASS_ATTRIBUTE);
                if (modelClassName != null) {
                    // The class is loaded through the declaring bundle's class loader, since this
                    // plug-in cannot see classes of other bundles.
                    final String providerPluginId = configurationElement.getDeclaringExtension().getNamespace();
                    Bundle providerBundle = Platform.getBundle(providerPluginId);
                    try {
                        final Class cl = providerBundle.loadClass(modelClassName);
                        // A class that fails to load or instantiate is logged and skipped, so one
                        // bad extension does not stop the others.
                        IMarkerModel model = (IMarkerModel) cl.newInstance();
                        markerModels.put(configurationElement.getAttribute(BUILDER_ID_ATTRIBUTE), model);
                    } catch (ClassNotFoundException e) {
                        log("instanciating marker model class: " + modelClassName, e); //$NON-NLS-1$
                    } catch (InstantiationException e) {
                        log("instanciating marker model: " + modelClassName, e); //$NON-NLS-1$
                    } catch (IllegalAccessException e) {
                        log("instanciating marker mode: " + modelClassName, e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    public void stop(BundleContext context) throws Exception {
        // Cleared before the superclass stop, after which getDefault() returns null.
        plugin = null;
        super.stop(context);
    }

    /**
     * Get the default plug-in instance.
     *
     * @return the plug-in instance.
     */
    public static IntelliTextPlugin getDefault() {
        return plugin;
    }

    // //////////////////////////////////////////////////////////////////
    // message management
    // //////////////////////////////////////////////////////////////////

    /**
     * Load messages from properties.
     */
    private void loadMessages() {
        final ClassLoader pluginLoader = getClass().getClassLoader();
        // The bundle is loaded with the plug-in's own class loader so its properties file is found
        // inside this plug-in.
        resourceBundle = ResourceBundle.getBundle("com.ibm.bdsl.editor.i18n.messages", Locale.getDefault(), pluginLoader); //$NON-NLS-1$
    }

    private void initializeDefaultPreferences() {
        final IPreferenceStore store = getPreferenceStore();
        IntelliTextPreferencesHelper.initializeDefaultPreferences(store);
    }

    /**
     * Get the plug-in resource bundle.
     *
     * @return the resource bundle.
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Retrieves a string from the resource bundle from its key.
     *
     * @param key the key for the string.
     * @return the string.
     */
    public String getString(final String key) {
        String result = null;
        try {
            // A missing key or an unloaded bundle returns null instead of throwing.
            result = this.resourceBundle.getString(key);
        } catch (final Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Retrieves a formatted string from the resource bundle from its key.
     *
     * @param key the key for the string.
     * @return the string.
     */
    public String getString(final String key, final Object[] parameter) {
        try {
            // Parameters fill MessageFormat placeholders, e.g. "Line {0}" with {3} gives "Line 3";
            // any failure returns null.
            final MessageFormat mf = new MessageFormat(this.resourceBundle.getString(key));
            return mf.format(parameter);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns the plug-in symbolic name.
     *
     * @return the plug-in symbolic name.
     */
    public String getSymbolicName() {
        return plugin.getBundle().getSymbolicName();
    }

    // //////////////////////////////////////////////////////////////////
    // UI management
    // //////////////////////////////////////////////////////////////////

    /**
     * Create an image descriptor.
     *
     * @param imageName the icon name, i.e. XXXX.gif
     * @return the created image.
     */
    protected static ImageDescriptor createImageDescriptor(final String imageName) {
        // Icons resolve relative to the bundle root, e.g. "x.gif" becomes icons/x.gif under the
        // plug-in root.
        URL installURL = plugin.getBundle().getEntry("/");
        ImageDescriptor descriptor = null;
        try {
            URL url = new URL(installURL, "icons/" + imageName); //$NON-NLS-1$
            descriptor = ImageDescriptor.createFromURL(url);
        } catch (MalformedURLException e) {
            // should not happen
            e.printStackTrace();
        }

        return descriptor;
    }

    /**
     * Returns the image descriptor from the name:
     * 1st try using IntelliTextBundle resources.
     * 2nd try using old "icons/" convention when the file is a GIF.
     *
     * @param imageName the icon name, i.e. XXXX.
     * @return the descriptor or null.
     */
    public static ImageDescriptor getImageDescriptor(final String imageName) {
        // The cache is created lazily; only found descriptors are cached, so a missing image is
        // looked up again on every call.
        if (images == null) {
            images = new HashMap<String, ImageDescriptor>();
        }

        ImageDescriptor image = images.get(imageName);
        if (image != null) {
            return image;
        }

        image = IntelliTextBundle.getDefault().getImageDescriptor(imageName);
        if (image == null) {
            // The fallback appends ".gif", so callers pass the name without an extension.
            image = createImageDescriptor(imageName + ".gif"); //$NON-NLS-1$
        }
        if (image != null) {
            images.put(imageName, image);
        }
        return image;
    }

    /**
     * Returns the image from the name:
     * 1st try using IntelliTextBundle resources.
     * 2nd try using old "icons/" convention when the file is a GIF.
     *
     * @param imageName the icon name, i.e. XXXX.
     * @return the created image.
     */
    public static Image getImage(final String imageName) {
        ImageDescriptor image = getImageDescriptor(imageName);
        // Throws NullPointerException when no descriptor is found. Each call creates a new Image
        // that the caller must dispose.
        return image.createImage();
    }

    public static ColorProvider getColorProvider() {
        if (colorProvider == null) {
            colorProvider = new ColorProvider();
        }
        return colorProvider;
    }

    /**
     * Returns a colour identified by its red/green/blue components.
     *
     * @param rgb the rgb components.
     * @return the colour.
     */
    public static Color getColor(final RGB rgb) {
        return getColorProvider().getColor(rgb);
    }

    /**
     * Returns a colour identified by its id.
     *
     * @param colorId the colour id.
     * @return the colour.
     */
    public static Color getColor(final int colorId) {
        return getColorProvider().getColor(colorId);
    }

    /**
     * Returns a colour identified by its id given as a string.
     *
     * @param colorId the colour id as a string.
     * @return the colour.
     */
    public static Color getColor(final String colorId) {
        return getColorProvider().getColor(colorId);
    }

    // //////////////////////////////////////////////////////////////////
    // Logging
    // //////////////////////////////////////////////////////////////////

    public void log(final Throwable t) {
        // An empty message is used when the throwable has none.
        log(new Status(IStatus.ERROR, getSymbolicName(), IStatus.ERROR, t.getMessage() != null ? t.getMessage() : "", t)); //$NON-NLS-1$
    }

    public void log(final IStatus status) {
        plugin.getLog().log(status);
    }

    public void logErrorMessage(final String message) {
        IStatus status = new Status(IStatus.ERROR, getSymbolicName(), IStatus.ERROR, message, null);
        log(status);
    }

    public void logInfoMessage(final String message) {
        IStatus status = new Status(IStatus.INFO, this.getSymbolicName(),
                IStatus.INFO, message, null);
        log(status);
    }

    /**
     * Logs an error that can have an additional nested status.
     *
     * @param nestedStatus the nested status.
     * @param message the error message.
     */
    public void logErrorStatus(IStatus nestedStatus, final String message) {
        if (nestedStatus == null) {
            logErrorMessage(message);
        } else {
            // The nested status becomes a child of an error MultiStatus, so the log shows both the
            // message and its cause.
            final IStatus status = new MultiStatus(getSymbolicName(), IStatus.ERROR, message, null);
            ((MultiStatus) status).add(nestedStatus);
            log(status);
        }
    }

    /**
     * Logs an error composed of a message and a throwable.
     *
     * @param message the error message.
     * @param t the throwable.
     */
    public void log(String message, Throwable t) {
        IStatus status = new Status(IStatus.ERROR, getSymbolicName(), IStatus.ERROR, message, t);
        log(status);
    }

}
