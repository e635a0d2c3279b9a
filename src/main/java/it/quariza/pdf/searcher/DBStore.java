/*
 * Groups ORMLite helpers for a SQLite database whose tables come from a set of registered entity
 * classes. A DBEntity pairs a class with a validator and fetches its DAO once, then caches it; the
 * default validator accepts every entity. Builder collects entities keyed by class, and build
 * hands that map to a DatabaseHelper. The helper creates one table per registered class when the
 * database is first created, and looks up validators and DAOs by class. Entities should be
 * registered with support before build. The map is passed to the helper without copying, so later
 * support calls on the same builder also reach a helper already built.
 */
package it.quariza.pdf.searcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStore 
{
	public static class DBEntity<T>
	{
		public interface Validator<T>
		{
			public boolean isValid(T entity);
		}
				
		private Validator<T> validator = null;
		private Class<T> klazzT = null;
	    private Dao<T, String> dao = null;
	    
		public DBEntity(Class<T> classT)
		{
			klazzT = classT;
			validator = new Validator<T>()
			{
				@Override
				public boolean isValid(T entity) 
				{
					return true;
				}
			};
		}

		public DBEntity(Class<T> classT, Validator<T> validator)
		{
			klazzT = classT;
			this.validator = validator;
		}

		public Validator<T> getValidator()
		{
			return validator;
		}
		
		protected Class<T> getEntityClass() throws Exception
		{
			return klazzT;
		}
		
		public Dao<T, String> getDao(OrmLiteSqliteOpenHelper dbHelper) throws Exception 
	    {
	        // The DAO comes from the first helper passed in and is reused afterwards, even if a
	        // different helper is passed later.
	        if (dao == null)
	        {
	            dao = dbHelper.getDao(getEntityClass());
	        }
	        return dao;
	    }

		
	}
	
	public static class DatabaseHelper extends OrmLiteSqliteOpenHelper
	{
		private static final int DATABASE_VERSION = 1;
		
	    public <T> DBEntity.Validator<T> getValidator(Class<T> klazz)
	    {
	    	// A class that was never registered gives null from the map, so the next line throws a
	    	// NullPointerException; getEntityDao behaves the same way.
	    	DBEntity<T> dbEntity = (DBEntity<T>) supportedEntities.get(klazz);
	    	@SuppressWarnings("unchecked")
			DBEntity.Validator<T> validator = dbEntity.getValidator();
	    	return validator;
	    }
	    

	    public <T> Dao<T, String> getEntityDao(Class<T> klazz) throws Exception
	    {
	    	DBEntity<T> dbEntity = (DBEntity<T>) supportedEntities.get(klazz);
	    	@SuppressWarnings("unchecked")
	    	Dao<T, String> dao = dbEntity.getDao(this);
	    	return dao;
	    }
	    
		private Map<Class<?>, DBEntity<?>> supportedEntities = null;

		private DatabaseHelper(Context context, String dbFileName, Map<Class<?>, DBEntity<?>> supportedEntities) 
		{
			// The schema version is the DATABASE_VERSION constant, and no cursor factory is given.
			super(context, dbFileName, null, DATABASE_VERSION);
			this.supportedEntities = supportedEntities;
		}

		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
		{
			try 
			{
				// Table creation stops at the first exception, which is printed, so the classes
				// after it in the map get no table.
				for (Class<?> k : supportedEntities.keySet())
				{
					TableUtils.createTable(connectionSource, k);
				}
			}
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
		    catch (Exception e) 
		    {
		    	e.printStackTrace();
		    }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
		{
		    try 
		    {
		    	// The statement list starts empty, so the loop executes nothing; any exception
		    	// that does occur is logged and rethrown.
		    	List<String> allSql = new ArrayList<String>(); 
		    	for (String sql : allSql)
		    	{
		    		db.execSQL(sql);
		    	}
		    }
		    catch (Exception e)
		    {
		        Log.e(DatabaseHelper.class.getName(), "exception during onUpgrade", e);
		        throw new RuntimeException(e);
		    }
		    
		}
		
		public static class Builder
		{
			private Map<Class<?>, DBEntity<?>> supportedEntities = new HashMap<Class<?>, DBEntity<?>>();
			public Builder()
			{
			}
			
		    public Builder support(DBEntity<?> dbEntity)
		    {
		    	try
		    	{
			    	// If getEntityClass throws, the error is printed, the entity is skipped and
			    	// the builder is still returned.
			    	Class<?> klazz = dbEntity.getEntityClass();
			    	// A second entity with the same class replaces the first.
			    	supportedEntities.put(klazz, dbEntity);
		    	}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    	return this;
		    }

			public DatabaseHelper build(Context context, String dbFileName)
			{
				return new DatabaseHelper(context, dbFileName, supportedEntities); 
			}
		}
	}
	

}
