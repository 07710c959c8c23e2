/*
 * Serializable record of one cached download: source url, file path on disk, reply type and
 * encoding, and how long the file stays valid.
 */
package com.solvefen.lib.propeller;

import java.io.Serializable;

public class CacheEntry implements Serializable {
  
  private static final long serialVersionUID = 1L;
  public String url;
  public String fileName;
  public String mimeType;
  public String encoding;
  public long maxAgeMillis;
  public String filePath;
  /**
   * Starts false and becomes true only once the downloaded body has been written to filePath.
   */
  public boolean downloaded;
  
  public CacheEntry(String url, String fileName, String mimeType, String encoding, long maxAgeMillis, String filePath) {
    this.url = url;
    this.filePath = filePath;
    this.downloaded = false;    
    this.mimeType = mimeType;
    this.encoding = encoding;
    this.fileName = fileName;
    this.maxAgeMillis = maxAgeMillis;
  }
}
