/*
 * Event recording one test class left out of selection: the goal execution it belongs to, its own
 * id, the class name and an integer reason ordinal. Only testClassName goes through
 * ImmutableCopies.mandatory; the three numbers are primitives and so are never null. Equality and
 * hashing use all four fields.
 */
package com.torronix.scan.eventmodel.testselection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class NotSelectedTest implements Event {

    public final long goalExecutionId;

    public final long id;

    public final String testClassName;

    /**
     * The reason is stored as a raw int rather than as an enum value, so nothing here checks it
     * against the range of any enum.
     */
    public final int reasonOrdinal;

    @JsonCreator
    public NotSelectedTest(long goalExecutionId, long id, String testClassName, int reasonOrdinal) {
        this.goalExecutionId = goalExecutionId;
        this.id = id;
        this.testClassName = ImmutableCopies.mandatory(testClassName);
        this.reasonOrdinal = reasonOrdinal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotSelectedTest that = (NotSelectedTest) o;
        return goalExecutionId == that.goalExecutionId &&
                id == that.id &&
                reasonOrdinal == that.reasonOrdinal &&
                Objects.equals(testClassName, that.testClassName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(goalExecutionId, id, testClassName, reasonOrdinal);
    }

    @Override
    public String toString() {
        return "MvnNotSelectedTest_1_0{" +
                "goalExecutionId=" + goalExecutionId +
                ", id=" + id +
                ", testClassName='" + testClassName + '\'' +
                ", reasonOrdinal=" + reasonOrdinal +
                '}';
    }
}
