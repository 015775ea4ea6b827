/*
 * Plain public fields for one video: id, title, path, duration and size.
 */
package com.raldedex.nightcat.domain;

public class VideoEntity {

    public int ID;
    public int duration;
    public String title;
    public String filePath;
    public int size;
}
