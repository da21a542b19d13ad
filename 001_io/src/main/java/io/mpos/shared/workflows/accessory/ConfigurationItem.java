package io.mpos.shared.workflows.accessory;

/**
 * Class holds all of the information about the configuration items.
 * The properties are only readable through getters and cannot be modified after creation.
 */
public class ConfigurationItem {

    // The name of the configuration item
    private final String mName;

    // The version of the configuration item
    private final String mVersion;

    // The hash of the configuration item
    private final String mHash;

    // The signature of the configuration item
    private final String mSignature;

	/**
	 * Immutable only in the sense that the fields are final; the strings are held as passed in,
	 * and any of them may be null.
	 */
	public String getName() {
		return mName;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getHash() {
		return mHash;
	}

	public String getSignature() {
		return mSignature;
	}

	/**
     * Creating a new instance of the ConfigurationItem.
     */
    public ConfigurationItem( final String name, final String version, final String hash, final String signature ) {
        this.mName = name;
        this.mVersion = version;
        this.mHash = hash;
        this.mSignature = signature;
    }

    @Override
    public String toString() {
        return "ConfigurationItem{" + "mName=" + mName + ", mVersion=" + mVersion + ", mHash=" + mHash
                + ", mSignature=" + mSignature + '}';
    }

    @Override
    public boolean equals( Object obj ) {

        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( !( obj instanceof ConfigurationItem ) ) {
            return false;
        }

        if ( mName == null ? ( ( ConfigurationItem ) obj ).mName != null : !mName.equals( ( ( ConfigurationItem ) obj ).mName ) ) {
            return false;
        }

        if ( mVersion == null ? ( ( ConfigurationItem ) obj ).mVersion != null : !mVersion.equals( ( ( ConfigurationItem ) obj ).mVersion ) ) {
            return false;
        }

        if ( mHash == null ? ( ( ConfigurationItem ) obj ).mHash != null : !mHash.equals( ( ( ConfigurationItem ) obj ).mHash ) ) {
            return false;
        }

        if ( mSignature == null ? ( ( ConfigurationItem ) obj ).mSignature != null : !mSignature.equals( ( ( ConfigurationItem ) obj ).mSignature ) ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // Fields are mixed in the order name, version, signature, hash, and a null field counts as
        // 0. With all four null the result is 5 * 89^4 = 313711205. Reordering the lines changes
        // every stored hash value.
        int hash = 5;


        hash = 89 * hash + ( this.mName != null ? this.mName.hashCode() : 0 );
        hash = 89 * hash + ( this.mVersion != null ? this.mVersion.hashCode() : 0 );
        hash = 89 * hash + ( this.mSignature != null ? this.mSignature.hashCode() : 0 );
        hash = 89 * hash + ( this.mHash != null ? this.mHash.hashCode() : 0 );
        return hash;
    }
}
