/*
 * Keeps a table of language texts by upper-case key and writes them into annotated static fields
 * by reflection. register records each valid field, its key and its value at that moment as the
 * default, then applies the current text; setLanguage later changes a key and rewrites the String
 * fields that use it. A stamp counts every change, so a caller can keep getStamp and later ask
 * wasChanged.
 */
package me.rallevik.ccore.util.language;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import me.rallevik.ccore.util.CDebug;

public final class CLanguageHandler {

	/**
	 * Keys are upper-cased before this check, so "menu.title" passes as "MENU.TITLE" while a space
	 * or a digit does not.
	 */
	private final static String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-_.";
	private HashMap<Field, Object> defaults;
	private HashMap<Field, String> fields;
	private HashMap<String, String> language;
	private long stamp;
	
	public CLanguageHandler() {
		defaults = new HashMap<Field, Object>();
		fields = new HashMap<Field, String>();
		language = new HashMap<String, String>();
		stamp = 0;
	}
	
	// -1 is skipped when the stamp wraps around
	private synchronized void changed() {
		stamp = stamp+1;
		if(stamp == -1) stamp = stamp+1;
	}
	
	public void register(Class<?> clazz) {
		for(Field f : clazz.getDeclaredFields()) {
			CLanguage annotation = f.getAnnotation(CLanguage.class);
			if(annotation != null) {
				// The field is read and written with a null target, so it must be static, and a
				// final field could not be reassigned.
				if(!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
					CDebug.debugForSource(clazz, "Field '"+f.getName()+"' in '"+clazz+"' has to be static and not final to be a Language field");
					continue;
				}
				if(f.getType() != String.class && f.getType() != CText.class) {
					CDebug.debugForSource(clazz, "Field '"+f.getName()+"' in '"+clazz+"' has to be of type '"+String.class+"' or '"+CText.class+"'");
					continue;
				}
				String name = annotation.value().toUpperCase();
				for(char ch : name.toCharArray()) {
					if(allowedChars.indexOf(ch) != -1) continue;
					
					StringBuilder builder = new StringBuilder();
					for(char nc : name.toCharArray()) {
						if(nc == ' ') nc = '_';
						if(allowedChars.indexOf(nc) != -1) builder.append(nc);
					}
					
					CDebug.debugForSource(clazz, "Language field has to contain only [A-Z] and [-_.]");
					break;
				}
				
				f.setAccessible(true);
				fields.put(f, name);
				try {
					// The value the field holds when registered becomes the default that
					// resetField restores and that CText fields take their text from.
					defaults.put(f, f.get(null));
				} catch (Exception e) {
					CDebug.debugForSource(clazz, "Failed to access default language value for field '"+f.getName()+"' in '"+clazz+"'", e);
				}
				update(f, name);
			}
		}
	}
	
	public synchronized void setLanguage(String name, String value) {
		// A null value removes the key, which sends String fields with that key back to their
		// defaults.
		if(value == null) language.remove(name.toUpperCase());
		else language.put(name.toUpperCase(), value);
		changed();
		// Only String fields are rewritten here; CText fields were given a CText tied to this
		// handler and key when registered.
		updateChanges(name.toUpperCase());
	}
	
	public synchronized long getStamp() {
		return stamp;
	}
	
	public synchronized boolean wasChanged(long stamp) {
		return stamp != this.stamp;
	}
	
	public boolean isLanguageSet(String name) {
		return language.containsKey(name.toUpperCase());
	}
	
	public String getLanguage(String name) {
		return language.get(name.toUpperCase());
	}
	
	public CText getLanguageAsCText(String name, String def) {
		return new CText(this, name.toUpperCase(), def);
	}
	
	private void updateChanges() {
		for(Map.Entry<Field, String> e : fields.entrySet())
			if(e.getKey().getType() == String.class)
				update(e.getKey(), e.getValue());
	}

	private void updateChanges(String prop) {
		for(Map.Entry<Field, String> e : fields.entrySet())
			if(e.getValue().equals(prop) && e.getKey().getType() == String.class)
				update(e.getKey(), e.getValue());
	}
	
	private void update(Field f, String name) {
		if(f.getType() == CText.class) {
			try {
				Object value = defaults.get(f);
				// Builds the CText from the key and the default's text, using "null" when no
				// default was captured.
				f.set(null, getLanguageAsCText(name, value == null ? "null" : ((CText) value).asString()));
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}
		else if(isLanguageSet(name)) {
			try {
				f.set(null, getLanguage(name));
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}
		else resetField(f);
	}
	
	private void resetField(Field f) {
		// No default is stored when reading the field failed in register, and the field is then
		// left unchanged.
		if(!defaults.containsKey(f)) return;
		try {
			f.set(null, defaults.get(f));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

}
