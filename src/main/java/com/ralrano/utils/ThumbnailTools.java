/*
 * Holds the attachment type enum; Image is its only constant.
 */
package com.ralrano.utils;

public class ThumbnailTools {
    /** 附件类型 */
    public enum ThumbnailType {
        Image
    }
}
