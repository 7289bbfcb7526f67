package com.belmetix.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the HTML pages shipped under assets/html/, subfolders included, as "html/..." paths, and
 * gives the base path a WebView loads assets from.
 */
public final class HtmlAssets
{
  private static HtmlAssets instance = null;

  public static HtmlAssets getInstance(Context paramContext)
  {
    if (instance == null)
      instance = new HtmlAssets();
    return instance;
  }

  private HtmlAssets()
  {
  }

  public final String getBasePath()
  {
    return "file:///android_asset";
  }

  public final List listHtmlPaths(Context paramContext)
  {
    List localList = new ArrayList();
    addHtmlPaths(paramContext.getAssets(), "html", localList);
    return localList;
  }

  // a name AssetManager.list finds nothing under is a file
  private static void addHtmlPaths(AssetManager paramAssetManager, String paramString, List paramList)
  {
    String[] arrayOfString;
    try
    {
      arrayOfString = paramAssetManager.list(paramString);
    }
    catch (IOException localIOException)
    {
      Log.e("Belmetix SDK", "Not able to list assets in " + paramString, localIOException);
      return;
    }
    if (arrayOfString == null || arrayOfString.length == 0)
    {
      if (paramString.endsWith(".html"))
        paramList.add(paramString);
      return;
    }
    for (int i = 0; i < arrayOfString.length; i++)
      addHtmlPaths(paramAssetManager, paramString + File.separator + arrayOfString[i], paramList);
  }
}
