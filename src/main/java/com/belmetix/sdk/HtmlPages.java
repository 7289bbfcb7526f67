/*
 * Picks the HTML page to show for a page type on the current device. A singleton copies the
 * available page paths and a base path from HtmlAssets once. Each lookup then reads the activity's
 * orientation and screen density, builds a relative path under html/, and drops to less specific
 * variants until one is in the list. The public getters return basePath plus the chosen relative
 * path, or null when no variant exists.
 */
package com.belmetix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HtmlPages
{
  public static enum Orientation
  {
    portrait, 
    landscape, 
    DEFAULT;
  }

  public static enum ScreenSize
  {
    small, 
    normal, 
    large, 
    xlarge, 
    DEFAULT;
  }

  public static enum DensityBucket
  {
    ldpi, 
    mdpi, 
    hdpi, 
    xhdpi, 
    DEFAULT;
  }

  public static enum PageType
  {
    registration, 
    multioffer, 
    privacy, 
    privacylist;
  }

  /**
   * Shared instance, built by the first createInstance call (direct or through getInstance) with
   * that call's Context; later Contexts are ignored and the path list is never reloaded.
   */
  private static HtmlPages instance = null;
  private String basePath = null;
  /**
   * Candidates from buildPagePath must equal an entry exactly for resolvePagePath to accept them.
   */
  private List htmlPaths = null;

  /**
   * Returns the shared instance, creating it from paramContext only on the first call.
   */
  public static HtmlPages getInstance(Context paramContext)
  {
    if (instance == null)
      createInstance(paramContext);
    if (instance == null)
      throw new IllegalStateException();
    return instance;
  }

  public final String getBasePath()
  {
    return this.basePath;
  }

  private HtmlPages(Context paramContext)
  {
    loadHtmlPaths(paramContext);
  }

  /**
   * Copies each path from the HtmlAssets list into a fresh ArrayList and records that object's
   * base path.
   */
  private void loadHtmlPaths(Context paramContext)
  {
	  this.htmlPaths = new ArrayList();
	  HtmlAssets localHtmlAssets = HtmlAssets.getInstance(paramContext);
	  List localList = localHtmlAssets.listHtmlPaths(paramContext);
	  Log.d("Belmetix SDK", "htmlPaths: " + localList.toString());
	  this.basePath = localHtmlAssets.getBasePath();
	  Iterator localIterator = localList.iterator();
	  while (localIterator.hasNext())
	  {
		String path = (String)localIterator.next();
		this.htmlPaths.add(path);
	  }
  }

  /**
   * Recomputes the variant on every call, so a rotation between two calls can yield a different
   * page.
   */
  private String resolvePagePath(Activity paramActivity, boolean paramBoolean, PageType paramPageType)
  {
    Display localDisplay = paramActivity.getWindowManager().getDefaultDisplay();
    int orientation = paramActivity.getApplicationContext().getResources().getConfiguration().orientation;
    // undefined orientation: derive it from the display size
    if (orientation == Configuration.ORIENTATION_UNDEFINED)
    {
      // A square display becomes ORIENTATION_SQUARE, which the mapping below turns into
      // Orientation.DEFAULT, so only orientation-free pages can match.
      if (localDisplay.getWidth() == localDisplay.getHeight())
        orientation = Configuration.ORIENTATION_SQUARE;
      else if (localDisplay.getWidth() < localDisplay.getHeight())
        orientation = Configuration.ORIENTATION_PORTRAIT;
      else
        orientation = Configuration.ORIENTATION_LANDSCAPE;
    }
    Orientation localOrientation;
    // Only portrait and landscape get their own folder; any other configuration value becomes
    // DEFAULT.
    if (orientation == Configuration.ORIENTATION_PORTRAIT)
      localOrientation = Orientation.portrait;
    else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      localOrientation = Orientation.landscape;
    else
      localOrientation = Orientation.DEFAULT;
    DensityBucket localDensityBucket = getDensity(paramActivity);
    getScreenSize(paramActivity);
    // fall back to less specific pages
    String pagePath = buildPagePath(paramPageType, localOrientation, localDensityBucket);
    // Example for a portrait hdpi device asking for registration:
    // html/portrait/hdpi/registration.html, then html/portrait/registration.html, then
    // html/hdpi/registration.html, then html/registration.html. The first one present in htmlPaths
    // wins, so an orientation-only page is preferred over a density-only one.
    if (!this.htmlPaths.contains(pagePath))
    {
      pagePath = buildPagePath(paramPageType, localOrientation, DensityBucket.DEFAULT);
      if (!this.htmlPaths.contains(pagePath))
      {
        pagePath = buildPagePath(paramPageType, Orientation.DEFAULT, localDensityBucket);
        if (!this.htmlPaths.contains(pagePath))
        {
          pagePath = buildPagePath(paramPageType, Orientation.DEFAULT, DensityBucket.DEFAULT);
          if (!this.htmlPaths.contains(pagePath))
            pagePath = null;
        }
      }
    }
    // Joins with a literal slash; a miss on all four candidates returns null instead of a path.
    return pagePath != null ? this.basePath + "/" + pagePath : pagePath;
  }

  /**
   * Builds html/[orientation/][density/]type.html, leaving out any DEFAULT part. Folder and file
   * names are the enum constant names, so renaming a constant changes which asset is looked up.
   */
  private static String buildPagePath(PageType paramPageType, Orientation paramOrientation, DensityBucket paramDensityBucket)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("html").append(File.separator);
    if (!Orientation.DEFAULT.equals(paramOrientation))
      localStringBuilder.append(paramOrientation.toString()).append(File.separator);
    if (!DensityBucket.DEFAULT.equals(paramDensityBucket))
      localStringBuilder.append(paramDensityBucket.toString()).append(File.separator);
    localStringBuilder.append(paramPageType.toString()).append(".html");
    return localStringBuilder.toString();
  }

  public static HtmlPages createInstance(Context paramContext)
  {
    if (instance == null)
      instance = new HtmlPages(paramContext);
    return instance;
  }

  /**
   * An undefined size counts as normal, and any size value not matched below gives DEFAULT.
   */
  private static ScreenSize getScreenSize(Activity paramActivity)
  {
    Configuration localConfiguration = paramActivity.getApplicationContext().getResources().getConfiguration();
    int screenLayoutSize;
    try
    {
      // Reading the field by reflection sends a platform without screenLayout into the
      // NoSuchFieldException branch; the mask keeps only the size bits.
      screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_MASK & localConfiguration.getClass().getField("screenLayout").getInt(localConfiguration);
	}
	catch (NoSuchFieldException localNoSuchFieldException)
	{
      Log.i("Belmetix SDK", "Screen size not available.");
      screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	}
	catch (IllegalAccessException localIllegalAccessException)
	{
      Log.e("Belmetix SDK", "Not able to to get Screen size", localIllegalAccessException);
      screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	}
    ScreenSize localScreenSize = null;
    if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
      localScreenSize = ScreenSize.small;
    if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
      localScreenSize = ScreenSize.normal;
    if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
      localScreenSize = ScreenSize.large;
    if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
      localScreenSize = ScreenSize.xlarge;
    if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED)
      localScreenSize = ScreenSize.normal;
    if (localScreenSize == null)
      localScreenSize = ScreenSize.DEFAULT;
    return localScreenSize;
  }

  /**
   * Only exactly 120, 160, 240 and 320 dpi have a bucket. A 480 dpi screen, or 0 when the field
   * can't be read, gives DEFAULT, and resolvePagePath then skips density folders.
   */
  private static DensityBucket getDensity(Activity paramActivity)
  {
    DisplayMetrics localDisplayMetrics = paramActivity.getApplicationContext().getResources().getDisplayMetrics();
    int densityDpi;
    try
    {
      densityDpi = localDisplayMetrics.getClass().getField("densityDpi").getInt(localDisplayMetrics);
	}
      catch (NoSuchFieldException localNoSuchFieldException)
	{
      Log.i("Belmetix SDK", "Screen density not available.");
      densityDpi = 0;
	}
	catch (IllegalAccessException localIllegalAccessException)
	{
      Log.e("Belmetix SDK", "Not able to to get Screen density", localIllegalAccessException);
      densityDpi = 0;
	}
    DensityBucket localDensityBucket = null;
    if (densityDpi == DisplayMetrics.DENSITY_LOW)
      localDensityBucket = DensityBucket.ldpi;
    if (densityDpi == DisplayMetrics.DENSITY_MEDIUM)
      localDensityBucket = DensityBucket.mdpi;
    if (densityDpi == DisplayMetrics.DENSITY_HIGH)
      localDensityBucket = DensityBucket.hdpi;
    if (densityDpi == DisplayMetrics.DENSITY_XHIGH)
      localDensityBucket = DensityBucket.xhdpi;
    if (localDensityBucket == null)
      localDensityBucket = DensityBucket.DEFAULT;
    return localDensityBucket;
  }

  public final String getRegistrationPath(Activity paramActivity)
  {
    return resolvePagePath(paramActivity, false, PageType.registration);
  }

  public final String getMultiofferPath(Activity paramActivity)
  {
    return resolvePagePath(paramActivity, false, PageType.multioffer);
  }
}
