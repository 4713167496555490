/*
 * Holds a named event with a parameter map, an optional user id, device and session strings and an
 * aggregation period, as a StoredObject. The user id is kept as two longs so it serializes with
 * putLong, and getUserId and Builder.setUserId convert between that pair and a UUID. doEnsureValid
 * fixes the flags so that an event is only pending creation, and only until it has a remote id.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.StoredObject;
import capture.lib.util.MathUtil;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

public final class EventObject extends StoredObject
{
	public final String name;
	public final Map parameters;
	public final long userIdHi;
	public final long userIdLo;
	public final double aggregatePeriod;
	public final String deviceId;
	public final String sessionId;

	public UUID getUserId() {
		// setUserId(null) stores a pair of zeros, and a pair of zeros reads back here as null.
		if (userIdHi != 0 || userIdLo != 0) {
			return new UUID(userIdHi, userIdLo);
		} else {
			return null;
		}
	}
	
	public static final class Builder extends StoredObject.Builder {
		public String name;
		public Map parameters;
		public long userIdHi;
		public long userIdLo;
		public String deviceId;
		public String sessionId;
		public double aggregatePeriod;

		public void setUserId(UUID userId) {
			if (userId == null) {
				userIdHi = 0;
				userIdLo = 0;
			} else {
				userIdHi = userId.getMostSignificantBits();
				userIdLo = userId.getLeastSignificantBits();
			}
		}
		
		@Override
		public StoredObject createObject() {
			return new EventObject(this);
		}

		@Override
		public void reset(StoredObject obj) {
			super.reset(obj);
			EventObject o = (EventObject) obj;
			name = o.name;
			parameters = o.parameters;
			userIdHi = o.userIdHi;
			userIdLo = o.userIdLo;
			deviceId = o.deviceId;
			sessionId = o.sessionId;
			aggregatePeriod = o.aggregatePeriod;
		}
		
		@Override
		protected void doEnsureValid() {
			// The name must be non-empty. A null parameter map becomes an empty ImmutableMap, so
			// toString and serialization can read it.
			if (name == null || name.length() == 0) throw new IllegalArgumentException("name most be a non-null, non-empty string");
			if (parameters == null) parameters = ImmutableMap.of();
			// Events are never marked modified or pending deletion; pending creation only tracks
			// whether a remote id exists.
			setPendingCreation(!hasRemoteId());
			setPendingDeletion(false);
			setModified(false);
		}
		
		@Override
		public void unserializeData(Unserializer s, int version) {
			super.unserializeData(s, version);
			name = s.getString(10, null);
			// Tags 30 and 31 hold the high and low halves of the user id; every tag must match
			// serializeData.
			parameters = s.getMap(20, ImmutableMap.of());
			userIdHi = s.getLong(30, 0);
			userIdLo = s.getLong(31, 0);
			deviceId = s.getString(40, null);
			sessionId = s.getString(50, null);
			aggregatePeriod = s.getDouble(60, 0.0);
		}
	}

	public EventObject(Builder b)
	{
		super(b);

		this.name = b.name;
		this.parameters = b.parameters;
		this.userIdHi = b.userIdHi;
		this.userIdLo = b.userIdLo;
		this.deviceId = b.deviceId;
		this.sessionId = b.sessionId;
		this.aggregatePeriod = b.aggregatePeriod;
	}
	
	@Override
	public void serializeData(Serializer s) { super.serializeData(s);
		s.putString(10, name);
		s.putMap(20, parameters);
		s.putLong(30, userIdHi);
		s.putLong(31, userIdLo);
		s.putString(40, deviceId);
		s.putString(50, sessionId);
		s.putDouble(60, aggregatePeriod);
	}
	
	@Override
	protected boolean dataEquals(StoredObject obj) {
		if (!(obj instanceof EventObject)) return false;
		EventObject o = (EventObject) obj;
		// aggregatePeriod is compared with MathUtil.equals rather than ==; the other fields are
		// compared exactly.
		return  Objects.equal(name, o.name) &&
				Objects.equal(parameters, o.parameters) &&
				userIdHi == o.userIdHi && userIdLo == o.userIdLo &&
				Objects.equal(deviceId, o.deviceId) &&
				Objects.equal(sessionId, o.sessionId) &&
				MathUtil.equals(aggregatePeriod, o.aggregatePeriod);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(name);
		sb.append('(');
		sb.append(id);
		sb.append(')');

		// Any positive aggregatePeriod marks the event as aggregated in the text.
		if (aggregatePeriod > 0) sb.append("(aggregate event)");

		if (parameters.size() > 0)
		{
			sb.append(':');
		
			// Each parameter prints as " key=value(Type)", e.g. " count=3(Long)".
			for (Object e_ :parameters.entrySet())
			{
				Map.Entry e = (Map.Entry) e_;
				sb.append(' ');
				sb.append(e.getKey());
				sb.append('=');
				sb.append(e.getValue());
				sb.append('(');
				sb.append(e.getValue().getClass().getSimpleName());
				sb.append(')');
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public int getObjectType() 
	{
		return 18;
	}

}
