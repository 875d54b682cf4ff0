/*
 * Record carrying a device id, a timestamp and an int hash, read from a RecordReader in the order
 * DID, TIME, HASH and written back by write in that same order. It acts as a data block whose
 * children are the entries list. The constructor creates that list empty, and nothing here fills
 * it or writes it. isEmpty reports true whatever the fields hold, and EMPTY is a shared instance
 * built once from Common.ALLOWED.
 */
package de.evnelia;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class AccountRecord extends DataBlockBase<AccountDetailsRecord> {

    public static final AccountRecord EMPTY;

    static {
        AccountRecord empty;
        try {
            // A DataException here trips the assert when assertions are on and otherwise leaves
            // EMPTY null.
            empty = new AccountRecord(Common.ALLOWED);
        } catch (DataException de) {
            assert false;
            empty = null;
        }
        EMPTY = empty;
    }

    public final long timestamp;

    public final String deviceId;

    public final List<AccountDetailsRecord> entries;

    public final int hash;

    /**
     * Read from a {@link RecordReader}.
     *
     * @param rdr
     *
     * @throws DataException.ReadItemException
     */
    public AccountRecord(final RecordReader rdr) throws DataException.ReadItemException {
        super(rdr);

        this.deviceId = rdr.readOptionalString(AccountFieldKey.DID);
        this.timestamp = rdr.readLongField(AccountFieldKey.TIME);
        this.hash = rdr.readInt(AccountFieldKey.HASH);
        this.entries = new ArrayList<>();
    }

    @Override
    public AccountRecord read(RecordReader rdr) throws DataException.ReadItemException {
        return new AccountRecord(rdr);
    }

    @Override
    public String getTypeName() {
        return "account";
    }

    @Override
    public String getDisplayName() {
        return "acc";
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public List<AccountDetailsRecord> getChildren() {
        return entries;
    }

    @Override
    public void write(RecordWriter wr) {
        wr.putStringValue(AccountFieldKey.DID, this.deviceId);
        wr.putLong(AccountFieldKey.TIME, this.timestamp);
        wr.putInt(AccountFieldKey.HASH, this.hash);
    }

    public enum AccountFieldKey implements Common.HasCode {
        DID(32, false),
        TIME(0, false),
        HASH(0, false);

        public final int code;

        static {
            NullableArray.of(values());
        }

        /**
         * Only the first argument is kept as the key code; the boolean is accepted but not stored.
         */
        AccountFieldKey(final int ml, boolean dc) {
            this.code = ml;
        }

        public int getCode() {
            return code;
        }

    }


}
