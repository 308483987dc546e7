/* Stand-in for the CMS host API: an image on a text document. The add-on only hands on images it
 * reads, and makes none, so this stand-in holds nothing. */
package com.velrerio.imcms.api;

public class Image {
}
