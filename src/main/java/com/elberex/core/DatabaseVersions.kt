/*
 * Collects integer version numbers, one per named database area, in one object. Because each is a
 * const val, it is a compile-time constant and can be used in annotation arguments.
 */
package com.elberex.core

object DatabaseVersions {
    const val Events = 12
    const val DeleteMaterials = 6
    const val Downloads = 7
    const val EventsIsNew = 6
    const val Favorites = 11
    const val DownloadQueue = 10
    const val Certificates = 7
    const val Profile = 8
    const val Rating = 6
    const val Tasks = 1
    const val Reminders = 8
    const val Info = 28
    const val Attestation = 49
    const val Messages = 21
    const val UserStorage = 12
    const val Discovers = 43
    const val Complain = 1
    const val Common = 2

    const val LearningPrograms = 50

    const val Configuration = 34
}
