/*
 * The Bukkit entry plugin that creates CCore and the PluginAsCore that does the plugin's real
 * work. The constructor registers the CoreLoader interface with the plugin manager and throws
 * unless that registration has passed a loader to initCore. onLoad, onEnable and onDisable all
 * delegate to the PluginAsCore.
 */
package me.rallevik.ccore;

import java.io.File;

import me.rallevik.ccore.exception.CoreException;
import me.rallevik.ccore.util.event.CEventListener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Main CCore-Plugin used to intialize and create a {@link CoreLoader} for all plugins depending on CCore. */
public final class PluginCCore extends JavaPlugin implements CEventListener {
	/* CCore */
	
	private static PluginCCore pluginInstance = null;
	/**
	 * Returns a value only while registration runs or between onEnable and onDisable; otherwise it
	 * returns null.
	 */
	@Deprecated
	public static PluginCCore fetchPluginInstance() {return pluginInstance;}
	
	private final CCore ccore = new CCore(this);
	private final PluginAsCore asCore;
	private CoreLoader loader = null;
	
	public PluginCCore() throws CoreException {
		if (getPluginLoader() == null) throw new CoreException("Bukkitversion not supported");
		registerCoreLoaderInstance();
		if (loader == null) throw new CoreException("Failed to register CoreLoader");
		
		asCore = new PluginAsCore(this);}
	
	/**
	 * The instance is exposed only while registerInterface runs, and it is cleared afterwards only
	 * if this call was the one that set it.
	 */
	private void registerCoreLoaderInstance() {
		boolean setInstance = pluginInstance == null;
		if (setInstance) pluginInstance = this;
		Bukkit.getServer().getPluginManager().registerInterface(CoreLoader.class);
		if (setInstance) pluginInstance = null;}
	/**
	 * Accepts exactly one loader; a second call throws.
	 */
	void initCore(CoreLoader loader) {
		if (this.loader != null)
			throw new IllegalStateException(CoreLoader.class.getName() +" already created");
		this.loader = loader;}
	
	
	/* Plugin */
	
	
	@Override
	public void onLoad() {asCore.onLoad();}
	@Override
	public void onEnable() {pluginInstance = this; asCore.enable();}
	@Override
	public void onDisable() {asCore.disable(); pluginInstance = null;}
	
	public CoreLoader getCoreLoader() {return loader;}
	public CCore getCCore() {return ccore;}
	
	public PluginAsCore asCore() {return asCore;}
	public Plugin getFakeInstance() {return asCore;}
	
	/**
	 * The override makes the protected getFile callable from other classes in this package.
	 */
	@Override
	protected File getFile() {
		return super.getFile();}
}//end PluginCCore
