/*
 * Status of a material; StatusTextView picks its badge colours from it.
 */
package com.elberex.commonresources.data

enum class StatusMaterial { NEW, SUCCESS, ASSIGNED }
