// Stand-in for the platform's account directory: the accounts are the comma list in property "accounts".
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        String accountIds = System.getProperty("accounts", "");
        if (!accountIds.isEmpty()) {
            for (String accountId : accountIds.split(",")) {
                accounts.add(new Account(accountId));
            }
        }
        return accounts;
    }
}
