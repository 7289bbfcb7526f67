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

  private static HtmlPages instance = null;
  private String basePath = null;
  private List htmlPaths = null;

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
		String str = (String)localIterator.next();
		this.htmlPaths.add(str);
	  }
  }

  private String resolvePagePath(Activity paramActivity, boolean paramBoolean, PageType paramPageType)
  {
    Display localDisplay = paramActivity.getWindowManager().getDefaultDisplay();
    int k = paramActivity.getApplicationContext().getResources().getConfiguration().orientation;
    // undefined orientation: derive it from the display size
    if (k == 0)
    {
      if (localDisplay.getWidth() == localDisplay.getHeight())
        k = 3;
      else if (localDisplay.getWidth() < localDisplay.getHeight())
        k = 1;
      else
        k = 2;
    }
    Orientation localOrientation;
    if (k == 1)
      localOrientation = Orientation.portrait;
    else if (k == 2)
      localOrientation = Orientation.landscape;
    else
      localOrientation = Orientation.DEFAULT;
    DensityBucket localDensityBucket = getDensity(paramActivity);
    getScreenSize(paramActivity);
    // fall back to less specific pages
    String str1 = buildPagePath(paramPageType, localOrientation, localDensityBucket);
    if (!this.htmlPaths.contains(str1))
    {
      str1 = buildPagePath(paramPageType, localOrientation, DensityBucket.DEFAULT);
      if (!this.htmlPaths.contains(str1))
      {
        str1 = buildPagePath(paramPageType, Orientation.DEFAULT, localDensityBucket);
        if (!this.htmlPaths.contains(str1))
        {
          str1 = buildPagePath(paramPageType, Orientation.DEFAULT, DensityBucket.DEFAULT);
          if (!this.htmlPaths.contains(str1))
            str1 = null;
        }
      }
    }
    return str1 != null ? this.basePath + "/" + str1 : str1;
  }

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

  private static ScreenSize getScreenSize(Activity paramActivity)
  {
    Configuration localConfiguration = paramActivity.getApplicationContext().getResources().getConfiguration();
    int j;
    try
    {
      j = 0xF & localConfiguration.getClass().getField("screenLayout").getInt(localConfiguration);
	}
	catch (NoSuchFieldException localNoSuchFieldException)
	{
      Log.i("Belmetix SDK", "Screen size not available.");
      j = 0;
	}
	catch (IllegalAccessException localIllegalAccessException)
	{
      Log.e("Belmetix SDK", "Not able to to get Screen size", localIllegalAccessException);
      j = 0;
	}
    ScreenSize localScreenSize = null;
    if (j == 1)
      localScreenSize = ScreenSize.small;
    if (j == 2)
      localScreenSize = ScreenSize.normal;
    if (j == 3)
      localScreenSize = ScreenSize.large;
    if (j == 4)
      localScreenSize = ScreenSize.xlarge;
    if (j == 0)
      localScreenSize = ScreenSize.normal;
    if (localScreenSize == null)
      localScreenSize = ScreenSize.DEFAULT;
    return localScreenSize;
  }

  private static DensityBucket getDensity(Activity paramActivity)
  {
    DisplayMetrics localDisplayMetrics = paramActivity.getApplicationContext().getResources().getDisplayMetrics();
    int j;
    try
    {
      j = localDisplayMetrics.getClass().getField("densityDpi").getInt(localDisplayMetrics);
	}
      catch (NoSuchFieldException localNoSuchFieldException)
	{
      Log.i("Belmetix SDK", "Screen density not available.");
      j = 0;
	}
	catch (IllegalAccessException localIllegalAccessException)
	{
      Log.e("Belmetix SDK", "Not able to to get Screen density", localIllegalAccessException);
      j = 0;
	}
    DensityBucket localDensityBucket = null;
    if (j == 120)
      localDensityBucket = DensityBucket.ldpi;
    if (j == 160)
      localDensityBucket = DensityBucket.mdpi;
    if (j == 240)
      localDensityBucket = DensityBucket.hdpi;
    if (j == 320)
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
