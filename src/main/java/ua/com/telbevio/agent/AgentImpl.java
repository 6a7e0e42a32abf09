/*
 * A train-seat search agent that is both stored by ORMLite in the agents table and mapped by Gson.
 * It extends the search criteria with a server id and the result of the last check. Equality and
 * hashing use the id alone. The inner status object works out the agent's state on each call from
 * the query date, the status code, the error codes and the seat count.
 */
package ua.com.telbevio.agent;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.agent.Agent;
import app.agent.AgentStatusHolder;
import app.time.CalendarUtils;
import app.ui.text.StringUtils;
import app.ui.text.date.ParcelableDate;

import java.io.Serializable;
import java.util.Date;

import ua.com.telbevio.db.ImmDatePersister;

@DatabaseTable(tableName = "agents")
public class AgentImpl extends AgentQuery implements Agent {

    public static final long serialVersionUID = -6579416503839413548L;

    @DatabaseField(id = true)
    public String id;

    @SerializedName("status")
    @DatabaseField
    public int status;

    @SerializedName("last_check_seats")
    @DatabaseField
    public int lastCheckSeatsCount;

    @SerializedName("last_check_date")
    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate lastCheckDate;

    @SerializedName("last_check_extended_code")
    @DatabaseField
    public String lastCheckErrorSubcode;

    @SerializedName("last_check_error_code")
    @DatabaseField
    public String lastCheckErrorCode;

    @SerializedName("last_check_xml")
    @DatabaseField
    public String lastCheckResponse;

    /**
     * One holder per agent, bound to this instance. Nothing is cached, so getState reflects the
     * fields as they are at call time.
     */
    public final AgentStatusHolder mStatus = new AgentStatusImpl();

    public AgentImpl(final String id, final AgentQuery agent, final AgentStatusHolder status) {
        this.id = id;
    }

    public AgentImpl() {
        super();
    }

    @Override
    public boolean equals(final Object o) {
        // The exact class is compared, so a subclass instance never equals an AgentImpl. Two
        // agents that both have a null id are equal.
        if (this == o) return true;
        if (o == null || AgentImpl.class != o.getClass()) return false;

        final AgentImpl agent = (AgentImpl) o;

        if (id == null) {
            if (agent.id != null) return false;
        } else if (!id.equals(agent.id)) return false;

        return true;
    }

    public String getId() {
        return id;
    }

    @Override
    public AgentQuery getQuery() {
        // The agent is its own query, so changes made through the returned query change this agent
        // directly.
        return this;
    }

    @Override
    public AgentStatusHolder getStatus() {
        return mStatus;
    }

    @Override
    public int hashCode() {
        // Uses the same id-only rule as equals: a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Agent [id=" + id + ", from=" + fromName + ", to=" + toName + ", date=" + date + ", status=" + status + ", lastCheckSeatsCount=" + lastCheckSeatsCount + ", lastCheckDate=" + lastCheckDate + ", lastCheckErrorCode=" + lastCheckErrorCode + ", lastCheckErrorSubcode=" + lastCheckErrorSubcode + "]";
    }

    public class AgentStatusImpl implements AgentStatusHolder, Serializable {
        public AgentImpl getAgentImpl() {
            return AgentImpl.this;
        }

        /**
         * Checks are made in order, and the first match wins. Once the query date has passed, the
         * result is DISABLED whatever else is set. Otherwise a nonzero status gives SEARCHING.
         * With status 0, any error code gives ERROR. Without one, the seat counts decide: seats 3
         * with count 2 gives FOUND, and seats 1 with count 2 gives DISABLED.
         */
        public AgentStatusHolder.AgentStatus getState() {
            final Date now = CalendarUtils.toDateTime(CalendarUtils.nowCalendar());
            // Date.after throws NullPointerException on a null argument, so date must be set
            // before the state is read.
            if (now.after(date)) return AgentStatusHolder.AgentStatus.DISABLED;
            if (status == 0) {
                if (StringUtils.isNotEmpty(lastCheckErrorCode) || StringUtils.isNotEmpty(lastCheckErrorSubcode)) return AgentStatusHolder.AgentStatus.ERROR;
                return lastCheckSeatsCount >= count ? AgentStatusHolder.AgentStatus.FOUND : AgentStatusHolder.AgentStatus.DISABLED;
            }
            return AgentStatusHolder.AgentStatus.SEARCHING;
        }
    }
}
