/*
 * The type of DataManager.licenseManager; nothing in this app sets or calls it.
 */
package com.draritia.pppbase

class LicenseManager
