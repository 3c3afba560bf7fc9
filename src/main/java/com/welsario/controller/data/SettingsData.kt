/*
 * Holds one flat set of integer and string tuning values, with defaults, and moves them between
 * JSON text, a loosely typed map and other instances. The JSON methods share one Json
 * configuration. fromMap repeats the constructor defaults, so a default changed in one place must
 * be changed in the other. Three flags are stored as Int 0/1 and also exposed as Boolean
 * properties. updateFrom, isEqualTo and toMap cover every setting field but not _version.
 */
package com.welsario.controller.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * _version is Transient, so it is neither written to nor read from JSON. Because it is a
 * constructor parameter, the generated equals and copy still include it.
 */
@Serializable
data class SettingsData(
    @Transient var _version: Long = 0,
    var pBase: Int = 50,
    var pMarg: Int = 15,
    var pMax:  Int = 30,
    var cBase: Int = 20,
    var cMarg: Int = 30,
    var desp:  Int = 40,
    var dzLow: Int = 0,
    var dzHi:  Int = 5,
    var sens:  Int = 30,
    var acAnt: Int = 1,
    var tcAct: Int = 0,
    var tcTim: Int = 250,
    var tcPrc: Int = 25,
    var tcFrq: Int = 30,
    var brTip: Int = 0,
    var brPrc: Int = 100,
    var brRct: Int = 0,
    var brAnt: Int = 1,
    var p3Var: String = "tcPrc",
    var p3Min: Int = 0,
    var p3Max: Int = 100
) {
    companion object {
        /**
         * ignoreUnknownKeys lets JSON with extra keys still decode. Keys missing from the text
         * take the constructor defaults.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Any decoding failure, such as malformed text or a value of the wrong type, gives null
         * instead of an exception.
         */
        fun fromJson(jsonString: String): SettingsData? {
            return try {
                json.decodeFromString<SettingsData>(jsonString)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Each numeric entry accepts any Number and truncates it through toInt, so 12.7 becomes
         * 12. A missing or non-numeric entry falls back to its default. Only acAnt and brAnt also
         * accept a Boolean (true to 1, false to 0). A Boolean stored under tcAct fails the Number
         * cast and yields 0.
         */
        fun fromMap(map: Map<String, Any>): SettingsData {
            return SettingsData(
                pBase = (map["pBase"] as? Number)?.toInt() ?: 50,
                pMarg = (map["pMarg"] as? Number)?.toInt() ?: 15,
                pMax  = (map["pMax"]  as? Number)?.toInt() ?: 30,
                cBase = (map["cBase"] as? Number)?.toInt() ?: 20,
                cMarg = (map["cMarg"] as? Number)?.toInt() ?: 30,
                desp  = (map["desp"]  as? Number)?.toInt() ?: 40,
                dzLow = (map["dzLow"] as? Number)?.toInt() ?: 0,
                dzHi  = (map["dzHi"]  as? Number)?.toInt() ?: 5,
                sens  = (map["sens"]  as? Number)?.toInt() ?: 30,
                acAnt = when (val v = map["acAnt"]) {
                    is Boolean -> if (v) 1 else 0
                    is Number  -> v.toInt()
                    else       -> 1
                },
                tcAct = (map["tcAct"] as? Number)?.toInt() ?: 0,
                tcTim = (map["tcTim"] as? Number)?.toInt() ?: 250,
                tcPrc = (map["tcPrc"] as? Number)?.toInt() ?: 25,
                tcFrq = (map["tcFrq"] as? Number)?.toInt() ?: 30,
                brTip = (map["brTip"] as? Number)?.toInt() ?: 0,
                brPrc = (map["brPrc"] as? Number)?.toInt() ?: 100,
                brRct = (map["brRct"] as? Number)?.toInt() ?: 0,
                brAnt = when (val v = map["brAnt"]) {
                    is Boolean -> if (v) 1 else 0
                    is Number  -> v.toInt()
                    else       -> 1
                },
                p3Var = (map["p3Var"] as? String) ?: "tcPrc",
                p3Min = (map["p3Min"] as? Number)?.toInt() ?: 0,
                p3Max = (map["p3Max"] as? Number)?.toInt() ?: 100
            )
        }
    }

    /**
     * Any nonzero value reads as true, so acAnt = 2 gives true. The setter always writes exactly 1
     * or 0.
     */
    var anticiparAceleracion: Boolean
        get() = acAnt != 0
        set(value) { acAnt = if (value) 1 else 0 }
    var tractionControlActivated: Boolean
        get() = tcAct != 0
        set(value) { tcAct = if (value) 1 else 0 }
    var anticipacionFreno: Boolean
        get() = brAnt != 0
        set(value) { brAnt = if (value) 1 else 0 }

    /**
     * With the default Json settings, fields equal to their defaults are left out of the output,
     * and fromJson restores them.
     */
    fun toJson(): String = json.encodeToString(this)

    /**
     * Flags are written as Int, so passing this map back to fromMap takes the Number branch.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "pBase" to pBase, "pMarg" to pMarg, "pMax" to pMax,
        "cBase" to cBase, "cMarg" to cMarg, "desp" to desp,
        "dzLow" to dzLow, "dzHi" to dzHi, "sens" to sens,
        "acAnt" to acAnt, "tcAct" to tcAct, "tcTim" to tcTim,
        "tcPrc" to tcPrc, "tcFrq" to tcFrq, "brTip" to brTip,
        "brPrc" to brPrc, "brRct" to brRct, "brAnt" to brAnt,
        "p3Var" to p3Var, "p3Min" to p3Min, "p3Max" to p3Max
    )

    /**
     * Every field is an Int or a String, so the copy shares no mutable state with this instance.
     */
    fun deepCopy(): SettingsData = copy(_version = 0)

    /**
     * Overwrites this instance in place, leaving _version unchanged, so any holder of this
     * reference sees the new values.
     */
    fun updateFrom(other: SettingsData) {
        pBase = other.pBase; pMarg = other.pMarg; pMax = other.pMax
        cBase = other.cBase; cMarg = other.cMarg; desp = other.desp
        dzLow = other.dzLow; dzHi = other.dzHi; sens = other.sens
        acAnt = other.acAnt; tcAct = other.tcAct; tcTim = other.tcTim
        tcPrc = other.tcPrc; tcFrq = other.tcFrq; brTip = other.brTip
        brPrc = other.brPrc; brRct = other.brRct; brAnt = other.brAnt
        p3Var = other.p3Var; p3Min = other.p3Min; p3Max = other.p3Max
    }

    /**
     * Unlike equals, this ignores _version, so two instances that differ only in _version compare
     * true.
     */
    fun isEqualTo(other: SettingsData): Boolean {
        return pBase == other.pBase && pMarg == other.pMarg && pMax == other.pMax &&
               cBase == other.cBase && cMarg == other.cMarg && desp == other.desp &&
               dzLow == other.dzLow && dzHi == other.dzHi && sens == other.sens &&
               acAnt == other.acAnt && tcAct == other.tcAct && tcTim == other.tcTim &&
               tcPrc == other.tcPrc && tcFrq == other.tcFrq && brTip == other.brTip &&
               brPrc == other.brPrc && brRct == other.brRct && brAnt == other.brAnt &&
               p3Var == other.p3Var && p3Min == other.p3Min && p3Max == other.p3Max
    }
}
