/*
 * Holds two optional strings, type and name, that the constructor reads from a RecordReader and
 * write stores back under the same field keys, in the same order. EMPTY is a shared instance built
 * once from Common.ALLOWED, read returns a fresh instance for each reader, and isOptional reports
 * true.
 */
package de.evnelia;

@Deprecated
public final class AccountDetailsRecord extends BaseRecord {

    public static final AccountDetailsRecord EMPTY;

    static {
        AccountDetailsRecord empty;
        //noinspection ConstantConditions
        try {
            // If building the shared instance throws DataException, the assert trips when
            // assertions are enabled; otherwise EMPTY ends up null.
            empty = new AccountDetailsRecord(Common.ALLOWED);
        } catch (DataException de) {
            assert false;
            empty = null;
        }

        EMPTY = empty;
    }

    public final String type;

    public final String name;

    public AccountDetailsRecord(final RecordReader reader) {
        super(reader);
        this.type = reader.readOptionalString(AccountDetailsFieldKey.TYPE);
        this.name = reader.readOptionalString(AccountDetailsFieldKey.NAME);
    }

    @Override
    public AccountDetailsRecord read(final RecordReader reader) {
        return new AccountDetailsRecord(reader);
    }

    @Override
    public String getTypeName() {
        return "account_details";
    }

    @Override
    public String getDisplayName() {
        return "accd";
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public void write(final RecordWriter writer) {
        writer.putStringValue(AccountDetailsFieldKey.TYPE, this.type);
        writer.putStringValue(AccountDetailsFieldKey.NAME, this.name);
    }

	public enum AccountDetailsFieldKey implements Common.HasCode
	{
		TYPE( 50 ),
		NAME( 32 );

		public final int code;

        static {
            NullableArray.of(values());
        }

        AccountDetailsFieldKey(final int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }


	/**
	 * Only type and name are mixed in, starting at 5 and multiplying by 37 per field; with both
	 * null (hash 0) the result is 5*37 = 185, then 185*37 = 6845.
	 */
	@Override public int hashCode()
	{
		int result = 5;

		result = 37 * result + java.util.Objects.hashCode(this.type);
		result = 37 * result + java.util.Objects.hashCode(this.name);

		return result;
	}

}
