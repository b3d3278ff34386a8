/*
 * Public-field holder for a file's MIME type, storage provider, metadata and name.
 */
package de.lorrazo.budgetbuddy.common.model;

public class FileResource {

    public String MimeType;
    public String StorageProvider;
    public String Metadata;
    public String FileName;

}
