package com.evleto.svphone.telephony;

import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.util.List;
import java.util.Locale;

/**
 *
 * For every base or VB there are multiple location where this BVoice set up
 *
 */
public class VBAreaCode extends SugarRecord{
    private final String code;
    private final String baseuuid;

    // Creator instantiation of VB; used by ORM
    public  VBAreaCode(){code = null; baseuuid = null; }

    /**
     * The ORM uses the public no-arg constructor. Migration builds records with this one.
     */
    VBAreaCode(String baseuuid, String areaCode) {
        this.code = areaCode;
        this.baseuuid = baseuuid;
    }

    boolean hasValidCode() {
        return code != null && ! code.isEmpty();
    }

    protected  String getCode() {
        return code;
    }

    @Override
    public String toString() {

        return String.format(Locale.US, "VB:%s - Code:%s", baseuuid, code);
    }

    static List<VBAreaCode> listAll(final String baseuuid) {
        // Column names come from NamingHelper, so the query follows the ORM's naming of the field.
        final String NQ = String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid"));
        return find(VBAreaCode.class, NQ, baseuuid);
    }


    /**
     * Check if the area code exists
     * @param acode code to be checked
     */
    protected static boolean exists(VBAreaCode acode) {

        // A null or empty code or uuid never counts as existing, and no query is run.
        if (acode.code == null || acode.code.isEmpty() ||
                acode.baseuuid == null || acode.baseuuid.isEmpty()) return false;

        // Arguments must follow placeholder order: code first, then baseuuid.
        final String NQ = String.format("%s=? and %s=?",
                NamingHelper.toSQLNameDefault("code"), NamingHelper.toSQLNameDefault("baseuuid"));
        return !find(VBAreaCode.class, NQ, acode.code, acode.baseuuid).isEmpty();
    }

    /**
     * Delete all area codes associated to this registration
     */
    static boolean deleteAll(final String baseuuid) {

        final String NQ = String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid"));
        // True only when at least one row was removed.
        return  deleteAll(VBAreaCode.class, NQ, baseuuid) > 0;
    }

    /** Unique key identified the code to be removed
     *
     * @param baseuuid the base related the area code
     * @param code the area code under this base
     */
    protected static boolean delete(final String baseuuid, final String code) {

        final String NQ = String.format("%s=? and %s=?",
                NamingHelper.toSQLNameDefault("code"), NamingHelper.toSQLNameDefault("baseuuid"));
        // Arguments are passed as code, then baseuuid, to match the placeholders.
        final List<VBAreaCode> codes = find(VBAreaCode.class, NQ, code, baseuuid);
        // The matches are deleted in one transaction. The result is false when nothing matched.
        return  deleteInTx(codes) > 0;
    }
}
