/*
 * Checks AccountRecordDao. With several rows for one account, the query returns the one inserted
 * last, and an unknown account gives null. A database file left at schema version 2 gets the
 * account table when the DAO is first used.
 */
package com.zeus.core.impl.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.zeus.core.impl.model.AccountInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRecordDaoTest {

    /**
     * Builds a row with only the fields these tests read.
     */
    private static AccountInfoModel record(String accountId, boolean realName, String idCard) {
        AccountInfoModel model = new AccountInfoModel();
        model.setAccountId(accountId);
        model.setIsRealName(realName);
        model.setIdCard(idCard);
        return model;
    }

    @Test
    public void latestRecordOfAnAccountIsReadBack() {
        AccountRecordDao dao = AccountRecordDao.getInstance();
        dao.insert(record("u1", false, null));
        dao.insert(record("u1", true, "110101199001011234"));
        dao.insert(record("u2", false, null));

        // u1 has two rows, and the second one, real-name with an ID card, is the one read back.
        AccountInfoModel model = dao.queryByAccountId("u1");
        assertTrue(model.isRealName());
        assertEquals("110101199001011234", model.getIdCard());
        assertNull(dao.queryByAccountId("u3"));
    }

    @Test
    public void upgradeFromAnOlderDatabaseAddsTheAccountTable() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("zeus_core_common.db"), null);
        // Only the version is set, so the file has no account table when the DAO opens it, and the
        // upgrade path has to add one.
        old.setVersion(2);
        old.close();

        AccountRecordDao.getInstance().insert(record("u1", true, null));
        assertTrue(AccountRecordDao.getInstance().queryByAccountId("u1").isRealName());
    }
}
