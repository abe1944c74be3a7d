/*
 * Subclasses AppEntry without adding or overriding anything, so all behaviour is inherited.
 */
package air.tech.ixvilix.launcher;

import air.com.adobe.appentry.AppEntry;

public class AIRAppEntry extends AppEntry { }
