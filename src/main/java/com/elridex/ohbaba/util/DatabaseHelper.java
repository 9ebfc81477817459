/*
 * Creates and upgrades the app's SQLite schema through ORMLite, one table per entity class. It
 * also hands out one lazily fetched DAO per entity. onCreate builds the tables for a new database
 * file. onUpgrade rebuilds them when DATABASE_VERSION rises above the stored version. The getters
 * cache each DAO in a field, and close resets those fields.
 */
package com.elridex.ohbaba.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elridex.ohbaba.model.ClientId;
import com.elridex.ohbaba.model.Fun;
import com.elridex.ohbaba.model.FunGames;
import com.elridex.ohbaba.model.FunMagic;
import com.elridex.ohbaba.model.PersonalSetting;
import com.elridex.ohbaba.model.Program;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.model.WeiboAccessToken;
import com.elridex.ohbaba.model.Youhui;
import com.elridex.ohbaba.model.YouhuiSave;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Changing this name makes the app open a new, empty database file instead of the existing
	 * one.
	 */
	private static final String DATABASE_NAME = "ohbaba.db";
	/**
	 * Raising this number makes the open helper run onUpgrade on existing installs, which here
	 * wipes the stored data.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Each DAO field stays null until its getter is first called and is then reused; the second
	 * type parameter is the ID type callers pass to methods such as queryForId.
	 */
	private Dao<Toilet, Long> toiletDao = null;
	private Dao<SubToilet, Long> subToiletDao = null;
	private Dao<PersonalSetting, Long> personalInfoDao = null;
	private Dao<ClientId, Long> clientIdDao= null;
	private Dao<WeiboAccessToken, Integer> weiboAccessTokenDao= null;
	private Dao<Program, Integer> programDao= null;
	private Dao<Fun, Integer> funDao= null;
	private Dao<Youhui, Integer> yhDao= null;
	private Dao<YouhuiSave, Integer> yhSaveDao= null;
	private Dao<FunGames, Integer> funGamesDao= null;
	private Dao<FunMagic, Integer> funMagicDao= null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Toilet.class);
			TableUtils.createTable(connectionSource, SubToilet.class);
			TableUtils.createTable(connectionSource, PersonalSetting.class);
			TableUtils.createTable(connectionSource, ClientId.class);
			TableUtils.createTable(connectionSource, WeiboAccessToken.class);
			TableUtils.createTable(connectionSource, Program.class);
			TableUtils.createTable(connectionSource, Fun.class);
			TableUtils.createTable(connectionSource, Youhui.class);
			TableUtils.createTable(connectionSource, YouhuiSave.class);
			TableUtils.createTable(connectionSource, FunGames.class);
			TableUtils.createTable(connectionSource, FunMagic.class);
		} catch (SQLException e) {
			// onCreate cannot throw the checked SQLException, so a failed table creation surfaces
			// as an unchecked exception when the database is opened.
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// every table is dropped and recreated; stored data is discarded
		try {
			// oldVersion and newVersion are ignored, so every upgrade takes this same path;
			// passing true ignores drop errors, so a table absent from the old schema does not
			// abort the upgrade.
			TableUtils.dropTable(connectionSource, Toilet.class, true);
			TableUtils.createTable(connectionSource, Toilet.class);
			TableUtils.dropTable(connectionSource, PersonalSetting.class, true);
			TableUtils.createTable(connectionSource, PersonalSetting.class);
			TableUtils.dropTable(connectionSource, ClientId.class, true);
			TableUtils.createTable(connectionSource, ClientId.class);
			TableUtils.dropTable(connectionSource, WeiboAccessToken.class, true);
			TableUtils.createTable(connectionSource, WeiboAccessToken.class);
			
			TableUtils.dropTable(connectionSource, SubToilet.class, true);
			TableUtils.createTable(connectionSource, SubToilet.class);
			TableUtils.dropTable(connectionSource, Program.class, true);
			TableUtils.createTable(connectionSource, Program.class);
			TableUtils.dropTable(connectionSource, Fun.class, true);
			TableUtils.createTable(connectionSource, Fun.class);
			TableUtils.dropTable(connectionSource, Youhui.class, true);
			TableUtils.createTable(connectionSource, Youhui.class);
			TableUtils.dropTable(connectionSource, YouhuiSave.class, true);
			TableUtils.createTable(connectionSource, YouhuiSave.class);
			TableUtils.dropTable(connectionSource, FunGames.class, true);
			TableUtils.createTable(connectionSource, FunGames.class);
			TableUtils.dropTable(connectionSource, FunMagic.class, true);
			TableUtils.createTable(connectionSource, FunMagic.class);
		} catch (SQLException e) {
			// Wrapped for the same reason as in onCreate: the override cannot declare
			// SQLException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The first call asks ORMLite for the DAO and may throw SQLException; later calls return the
	 * cached instance until close.
	 */
	public Dao<Toilet, Long> getToiletDao() throws SQLException {
		if (toiletDao == null) {
			toiletDao = getDao(Toilet.class);
		}
		return toiletDao;
	}
	
	/**
	 * Program and the entities below use Integer IDs, while Toilet, SubToilet, PersonalSetting and
	 * ClientId use Long.
	 */
	public Dao<Program, Integer> getProgramDao() throws SQLException {
		if (programDao == null) {
			programDao = getDao(Program.class);
		}
		return programDao;
	}
	
	public Dao<SubToilet, Long> getSubToiletDao() throws SQLException {
		if (subToiletDao == null) {
			subToiletDao = getDao(SubToilet.class);
		}
		return subToiletDao;
	}
	
	/**
	 * Returns the DAO for PersonalSetting despite the getter's name.
	 */
	public Dao<PersonalSetting, Long> getPersonalInfoDao() throws SQLException {
		if (personalInfoDao == null) {
			personalInfoDao = getDao(PersonalSetting.class);
		}
		return personalInfoDao;
	}
	
	public Dao<ClientId, Long> getClientIdDao() throws SQLException {
		if (clientIdDao == null) {
			clientIdDao = getDao(ClientId.class);
		}
		return clientIdDao;
	}
	
	/**
	 * Returns the DAO for WeiboAccessToken.
	 */
	public Dao<WeiboAccessToken, Integer> getAccessTokenDao() throws SQLException {
		if (weiboAccessTokenDao == null) {
			weiboAccessTokenDao = getDao(WeiboAccessToken.class);
		}
		return weiboAccessTokenDao;
	}
	
	public Dao<Fun, Integer> getFunDao() throws SQLException {
		if (funDao == null) {
			funDao = getDao(Fun.class);
		}
		return funDao;
	}
	
	public Dao<Youhui, Integer> getYouhuiDao() throws SQLException {
		if (yhDao == null) {
			yhDao = getDao(Youhui.class);
		}
		return yhDao;
	}
	
	public Dao<YouhuiSave, Integer> getYouhuiSaveDao() throws SQLException {
		if (yhSaveDao == null) {
			yhSaveDao = getDao(YouhuiSave.class);
		}
		return yhSaveDao;
	}
	
	public Dao<FunGames, Integer> getFunGamesDao() throws SQLException {
		if (funGamesDao == null) {
			funGamesDao = getDao(FunGames.class);
		}
		return funGamesDao;
	}
	
	public Dao<FunMagic, Integer> getFunMagicDao() throws SQLException {
		if (funMagicDao == null) {
			funMagicDao = getDao(FunMagic.class);
		}
		return funMagicDao;
	}

	@Override
	public void close() {
		// After the base close, the listed fields are nulled, so a later getter call asks getDao
		// again instead of returning a reference obtained before close.
		super.close();
		toiletDao = null;
		subToiletDao = null;
		personalInfoDao = null;
		clientIdDao = null;
		programDao=null;
		funDao=null;
		yhDao=null;
		yhSaveDao=null;
		funGamesDao=null;
		funMagicDao=null;
	}

}
