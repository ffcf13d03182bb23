/*
 * Exercises the builders that turn a chosen RAID level and a set of drives into a RaidGeometry:
 * NewGeometryBuilder for a new group and ModifiedGeometryBuilder for growing or migrating an
 * existing one. Every collaborator is a dynamic proxy from fake, so the manager parameters P, the
 * drives and the groups return only the values the tests list. Each case adds drives through add.
 * It then checks either the capacity and widths that toGeometry reports or that the builder
 * refuses the setup with RaidGeometryException.
 */
package com.pelravex.vda;

import static com.pelravex.vda.RaidGroup.Type.*;
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.EnumSet;

import org.junit.Test;

public class RaidGeometryBuilderTest
{
	/**
	 * P reserves R bytes per drive, and disk adds R to every size, so each fake drive offers
	 * exactly the size asked for. U is 100 interleaves of 65536, so the expected capacities need
	 * no rounding.
	 */
	static final int R = 1 << 20, U = 100 * 65536;

	// answers each named method with the value after it
	static <T> T fake(Class<T> c, final Object... kv)
	{
		// Matches by method name only and ignores the arguments. A listed value of the wrong type
		// makes the proxy throw ClassCastException, and an unlisted method with a primitive return
		// type fails on the null it returns.
		return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] a)
			{
				// kv alternates name and value, so the loop steps by two and returns the value
				// after the first matching name.
				for (int i = 0; i < kv.length; i += 2)
					if (kv[i].equals(m.getName()))
						return kv[i + 1];
				// hashCode and equals fall back to identity, so proxies work as set members and
				// map keys. Everything else unlisted, toString included, gives null.
				return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : null;
			}
		}));
	}

	/**
	 * Defaults are RAID5 with 10 percent over-provision. Only interleave 65536 and block size 512
	 * are supported, and RAID10 is the only migration path.
	 */
	static final RaidManager.Parameters P = fake(RaidManager.Parameters.class,
			"getDefaults", fake(RaidManager.Defaults.class, "getDefaultType", RAID5, "getDefaultInterleave", 65536,
					"getDefaultOverprovision", 10, "getDefaultBlockSize", 512),
			"getEnabledModes", EnumSet.noneOf(RaidManager.Mode.class), "getReservedDiskSpace", R,
			"getSupportedInterleaves", new Number[] { 65536 },
			"getSupportedTypes", EnumSet.of(RAID0, RAID1, RAID5, RAID6, RAID10, RAID50),
			"getMigrationPaths", EnumSet.of(RAID10), "getSupportedBlockSizes", new Number[] { 512 });

	static BlockDevice disk(long size, int blockSize, boolean ssd)
	{
		// getUsage returns an Unallocated proxy. In refusesBadNewGeometries, a device whose usage
		// is only a plain Usage proxy is refused.
		return fake(BlockDevice.class, "getUsage", fake(Unallocated.class), "getCapacity", R + size,
				"getBlockSize", blockSize, "isSsd", ssd);
	}

	static RaidGeometryBuilder add(RaidGeometryBuilder b, int n, long size) throws Exception
	{
		// Each drive takes the builder's current SSD setting, so mixing media never causes a
		// refusal here. Every add must be accepted.
		for (int i = 0; i < n; i++)
			assertTrue(b.addMemberDevice(disk(size, 512, b.isSsdMedia())));
		return b;
	}

	// as the create wizard sets a level up
	static RaidGeometryBuilder level(boolean ssd, RaidGroup.Type type, int axles) throws Exception
	{
		// Uses the smallest mirror count the level allows, then sets the axle count.
		RaidGeometryBuilder b = new NewGeometryBuilder(P, ssd).setType(type);
		return b.setMirrorCount(b.getMinMirrorCount()).setAxleCount(axles);
	}

	static RaidGroup group(RaidGroup.Type type, int members, int mirrorWidth, int stripeWidth, long capacity)
	{
		return fake(RaidGroup.class, "getName", "g", "getManager", fake(RaidManager.class, "getParameters", P),
				"getMembers", Collections.nCopies(members, null),
				"getAttributes", new AbstractRaidManager.DefaultGroupAttributes(capacity, 512, 65536, type,
						RaidGroup.Status.ONLINE, null, mirrorWidth, stripeWidth, 1,
						EnumSet.noneOf(RaidGroup.Feature.class), 0, 0, 0, false, 0, 1));
	}

	@Test
	public void newGroupCapacityPerLevel() throws Exception
	{
		// level, drives, axles, data drives
		Object[][] cases = { { RAID0, 4, 1, 4 }, { RAID1, 2, 1, 1 }, { RAID5, 4, 1, 3 },
				{ RAID6, 4, 1, 2 }, { RAID10, 4, 1, 2 }, { RAID50, 6, 2, 4 } };
		// Expected capacity is data drives times U. For example, RAID6 of 4 loses two drives to
		// parity, giving 2U. RAID50 of 6 on 2 axles is two RAID5 sets of 3 drives, each with 2
		// data drives, giving 4U.
		for (Object[] c : cases)
			assertEquals(c[0].toString(), (Integer) c[3] * (long) U,
					add(level(false, (RaidGroup.Type) c[0], (Integer) c[2]), (Integer) c[1], U).toGeometry().getCapacity());
		// smallest drive counts, rounded down to the interleave
		RaidGeometryBuilder b = add(new NewGeometryBuilder(P, false), 2, U);
		b.addMemberDevice(disk(50 * 65536 + 1000, 512, false));
		// The builder keeps its default RAID5 with three drives. The third drive is 50 interleaves
		// plus 1000 bytes and is rounded down to 50 interleaves, which limits every member. RAID5
		// of 3 has 2 data drives, giving 2 × 50 × 65536.
		assertEquals(2 * 50 * 65536L, b.getProposedCapacity());
		// SSD groups lose the default 10% over-provision
		assertEquals(2 * 90 * 65536L, add(level(true, RAID0, 1), 2, U).getProposedCapacity());
	}

	@Test
	public void refusesBadNewGeometries() throws Exception
	{
		// RAID5 of 2, RAID1 of 3, RAID50 of 5 on 2 axles, 17 drives
		RaidGeometryBuilder[] bad = { add(new NewGeometryBuilder(P, false), 2, U), add(level(false, RAID1, 1), 3, U),
				add(level(false, RAID50, 2), 5, U), add(level(false, RAID0, 1), 17, U) };
		for (int i = 0; i < bad.length; i++)
		{
			// The first three setups need one more drive, for example RAID5 of 2 becomes RAID5 of
			// 3. With 17 drives, adding more cannot help, so the expected count is 0.
			assertEquals(i < 3 ? 1 : 0, bad[i].getMinAdditionalMembers());
			// Each bad setup must fail in toGeometry, whatever getMinAdditionalMembers said.
			try { bad[i].toGeometry(); fail(); } catch (RaidGeometryException e) { }
		}

		RaidGeometryBuilder b = new NewGeometryBuilder(P, false);
		// Refused devices: an SSD in a non-SSD builder, a 520-byte block size that P does not
		// support, and a device whose usage is not Unallocated.
		BlockDevice[] devs = { disk(U, 512, true), disk(U, 520, false), fake(BlockDevice.class, "getUsage", fake(BlockDevice.Usage.class)) };
		for (BlockDevice d : devs)
			try { b.addMemberDevice(d); fail(); } catch (RaidGeometryException e) { }
	}

	@Test
	public void expandsAndMigratesGroups() throws Exception
	{
		// more stripes: RAID5 of 4 drives takes a fifth, not a smaller one
		RaidGeometryBuilder b = new ModifiedGeometryBuilder(group(RAID5, 4, 1, 4, 3L * U));
		// The group is RAID5 of 4 with capacity 3U. A drive of U/2 would shrink every stripe, so
		// it is refused before any drive is added.
		try { b.addMemberDevice(disk(U / 2, 512, false)); fail(); } catch (RaidGeometryException e) { }
		// The fifth full drive gives stripe width 5 with 4 data drives, so 4U.
		RaidGeometry g = add(b, 1, U).toGeometry();
		assertEquals(4L * U, g.getCapacity());
		assertEquals(5, g.getStripeWidth());

		// one more mirror adds no capacity; mirrors cannot be dropped
		b = new ModifiedGeometryBuilder(group(RAID1, 2, 2, 1, U)).setMirrorCount(2);
		// The extra mirror needs one drive before toGeometry can succeed.
		assertEquals(1, b.getMinAdditionalMembers());
		g = add(b, 1, U).toGeometry();
		// Capacity stays U because each mirror holds a full copy. Mirror width goes from 2 to 3.
		assertEquals(U, g.getCapacity());
		assertEquals(3, g.getMirrorWidth());
		// Any mirror count below the current one is refused.
		try { b.setMirrorCount(0); fail(); } catch (RaidGeometryException e) { }

		// RAID1 -> RAID10 as the migrate wizard sets it up; other levels are refused
		b = new ModifiedGeometryBuilder(group(RAID1, 2, 2, 1, U)).setType(RAID10);
		// Migration to RAID10 resets the mirror count to the level's minimum, as the migrate
		// wizard does.
		b.setMirrorCount(b.getMinMirrorCount());
		// Four drives mirrored in pairs give 2U.
		g = add(b, 2, U).toGeometry();
		assertEquals(2L * U, g.getCapacity());
		// RAID5 is not in P's migration paths, which hold only RAID10.
		try { b.setType(RAID5); fail(); } catch (RaidGeometryException e) { }
	}
}
