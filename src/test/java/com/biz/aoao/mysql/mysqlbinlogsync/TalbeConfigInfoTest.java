/*
 * Unit tests for TalbeConfigInfo, with no Spring or servers involved. A TalbeConfigInfo is built
 * with fixed columns, the TestTable1 entity class and a Mockito listener. The tests check how a
 * row array becomes an entity and that empty batches are dropped.
 */
package com.biz.aoao.mysql.mysqlbinlogsync;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.biz.aoao.mysql.mysqlbinlogsync.config.TalbeConfigInfo;
import com.biz.aoao.mysql.mysqlbinlogsync.listener.IMysqlDataListener;
import com.biz.aoao.mysql.mysqlbinlogsync.test.TestTable1;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class TalbeConfigInfoTest {

    @SuppressWarnings("unchecked")
    private final IMysqlDataListener<TestTable1> listener = mock(IMysqlDataListener.class);

    private final TalbeConfigInfo<TestTable1> info = new TalbeConfigInfo<>();

    TalbeConfigInfoTest() {
        // The order must match the positions of the values in each row, and snake_case names map
        // to camelCase fields.
        info.setColumns(new String[]{"id", "name", "create_time"});
        info.setEntityClass(TestTable1.class);
        info.setListener(listener);
    }

    @Test
    void rowBecomesEntityWithCamelCaseFieldsAndPlainDates() {
        info.invokeInsert(Collections.singletonList(new Serializable[]{7L, "a", new Timestamp(1700000000123L)}));
        ArgumentCaptor<TestTable1> row = ArgumentCaptor.forClass(TestTable1.class);
        verify(listener).onInsert(row.capture());
        assertThat(row.getValue().getId()).isEqualTo(7L);
        assertThat(row.getValue().getName()).isEqualTo("a");
        // isExactlyInstanceOf rejects java.sql.Timestamp, a Date subclass, so the value must be
        // converted into a plain Date with the same milliseconds.
        assertThat(row.getValue().getCreateTime()).isExactlyInstanceOf(Date.class).hasTime(1700000000123L);
    }

    @Test
    void emptyOrNullBatchNeverReachesTheListener() {
        info.invokeInsert(null);
        info.invokeDelete(Collections.emptyList());
        // Neither a null list nor an empty list may call any listener method.
        verifyNoInteractions(listener);
    }
}
