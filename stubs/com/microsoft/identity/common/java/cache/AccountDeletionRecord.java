// Stand-in for the identity common library's account deletion record: the accounts a removal took
// out of the cache.
package com.microsoft.identity.common.java.cache;

import com.microsoft.identity.common.java.dto.AccountRecord;

import java.util.ArrayList;
import java.util.Collection;

public class AccountDeletionRecord extends ArrayList<AccountRecord> {
    public AccountDeletionRecord(final Collection<AccountRecord> removedAccounts) {
        super(removedAccounts);
    }
}
