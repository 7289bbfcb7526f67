/*
 * Finds theme add-ons by asking the package manager for activities with a custom action and
 * category, and keeps them as a ThemeInfo list; the constructor fills this list first. findTheme
 * looks up an entry by class name and falls back to the default theme class. Loading requires a
 * matching package signature. It then loads the theme's class from that package, calls its static
 * loadTheme(Context) and copies the returned Bundle into LevelResources. Only version 1 is
 * accepted.
 */
package org.belrarel.android.puzzlebloxlite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.game.model.LevelResources;
import org.belrarel.android.puzzlebloxlite.theme.DefaultTheme;

public final class ThemeManager
{
    // Methods
    public ThemeManager(Context context)
    {
        this.context = context;
        this.loadThemes();
    }
    private LevelResources loadTheme(ThemeInfo theme)
    {
        LevelResources resources = null;
        try {
            // Only a package signed with the same certificate as this app may supply code. A
            // mismatch is thrown and then caught below like any other load failure, which leaves
            // resources null.
            if(context.getPackageManager().checkSignatures(context.getPackageName(), theme.packageName)
                    != PackageManager.SIGNATURE_MATCH)
                throw new SecurityException("Theme package signature does not match: " + theme.packageName);
            // CONTEXT_INCLUDE_CODE lets the returned context's class loader load the theme class
            // from that package.
            Context packageContext = context.createPackageContext(
                    theme.packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader loader = packageContext.getClassLoader();
            Class<?> themeClass = Class.forName(theme.className, true, loader);
 
            // The theme class has to offer a public loadTheme(Context) that returns a Bundle; it
            // is invoked with a null receiver, as a static method.
            Method method = themeClass.getMethod("loadTheme", Context.class);
            Bundle bundle = (Bundle)method.invoke(null, packageContext);
            resources = new LevelResources();
            // Keys missing from the Bundle read as 0 for ints and as null for arrays.
            resources.version        = bundle.getInt("version");
            resources.headerResId    = bundle.getInt("headerResId");
            resources.backgroundResIds = bundle.getIntArray("backgroundResIds");
            resources.blockResIds    = bundle.getIntArray("blockResIds");
            resources.starResIds     = bundle.getIntArray("starResIds");
            resources.baseColor1     = bundle.getInt("baseColor1");
            resources.baseColor2     = bundle.getInt("baseColor2");
            resources.resources      = packageContext.getResources();
 
            // Any version other than 1 is discarded, the same as a failed load.
            if(resources.version != 1)
                resources = null;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A failed non-default theme falls back to the default class. The equals check keeps a
        // failing default from recursing into itself.
        if((null == resources) && (!theme.className.equals(defaultThemeClass)))
            resources = findTheme(defaultThemeClass);
 
        return resources;
    }
    public final LevelResources findTheme(String className)
    {
        boolean loaded = false;
        LevelResources result = null;
        // The first pass looks for className. If it is absent, one more pass looks for
        // defaultThemeClass, and the loop ends after that even if the default is missing,
        // returning null. A found entry ends the loop even when loadTheme returns null.
        while(!loaded) {
            for(ThemeInfo theme : themes) {
                if(theme.className.equals(className)) {
                    result = loadTheme(theme);
                    loaded = true;
                    break;
                }
            }
            // Check whether default theme was requested (if unable to load that, stop)
            if(className.equals(defaultThemeClass))
                break;
            // Otherwise switch to default theme name
            className = defaultThemeClass;
        }
 
        return result;
    }
    public final ArrayList<ThemeInfo> getThemes()
    {
        // Returns the live list, which loadThemes clears and refills.
        return themes;
    }
    public final void loadThemes()
    {
        Intent intent = new Intent("org.belrarel.android.puzzleblox.action.THEME");
        intent.addCategory("org.belrarel.android.puzzleblox.category.THEME");
 
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
        // The list is rebuilt on every call, so calling this again does not duplicate entries.
        themes.clear();
        String myPackageName = this.getClass().getPackage().getName();
        for(ResolveInfo info : infos) {
            // Only themes that are "exported" or installed from the same package are recognized
            if(info.activityInfo.exported || info.activityInfo.packageName.equals(myPackageName)) {
                ThemeInfo theme = new ThemeInfo();
                theme.label = info.activityInfo.loadLabel(manager);
                theme.icon = info.activityInfo.loadIcon(manager);
                theme.packageName = info.activityInfo.packageName;
                // The activity's class name is the key that findTheme matches and loadTheme loads
                // by reflection.
                theme.className = info.activityInfo.name;
 
                themes.add(theme);
            }
        }
    }
    // Data holder
    public final class ThemeInfo
    {
        // Fields
        public CharSequence label;
        public Drawable icon;
        public String packageName;
        public String className;
 
        // Methods
        @Override
        public final String toString()
        {
            // A list adapter that relies on toString, such as ArrayAdapter, shows the theme label.
            return label.toString();
        }
    };
 
    // Fields
    public static final String defaultThemeClass = DefaultTheme.class.getName();
 
    private Context context;
    private final ArrayList<ThemeInfo> themes = new ArrayList<>();
}
