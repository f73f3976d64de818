/*
 * Builds an OdpsCatalog from catalog DDL options. createCatalog normalizes the case of the option
 * keys and validates them with Flink's helper against requiredOptions and optionalOptions. It then
 * defaults the project to "default" and hands the validated Configuration to the catalog.
 */
package com.alibaba.ververica.connectors.odps.catalog;

import com.alibaba.ververica.connectors.common.util.FactoryOptionUtil;
import com.alibaba.ververica.connectors.odps.OdpsOptions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.catalog.Catalog;
import org.apache.flink.table.factories.CatalogFactory;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Catalog factory for {@link OdpsCatalog}.
 */
public class OdpsCatalogFactory implements CatalogFactory {

	/**
	 * Matched by Flink against the catalog's 'type' option.
	 */
	public static final String IDENTIFIER = "odps";

	@Override
	public String factoryIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public Catalog createCatalog(Context context) {
		// The OdpsOptions keys are lower-cased, so the options are normalized first. The rebuilt
		// context then carries these normalized options, so the helper validates them rather than
		// the raw context.getOptions().
		final Map<String, String> options = FactoryOptionUtil.normalizeOptionCaseAsFactory(this, context.getOptions());

		final FactoryUtil.CatalogFactoryHelper helper = FactoryUtil.createCatalogFactoryHelper(
				this,
				new FactoryUtil.DefaultCatalogContext(
						context.getName(),
						options,
						context.getConfiguration(),
						context.getClassLoader()));
		// Throws when a required option is missing or an unknown key remains.
		helper.validate();
		final Configuration config = (Configuration) helper.getOptions();
		// PROJECT_NAME has no default, so an unset project reads as null here.
		if (config.get(OdpsOptions.PROJECT_NAME) == null) {
			// if project name is not set, fall back to the "default" project
			config.set(OdpsOptions.PROJECT_NAME, "default");
		}

		return new OdpsCatalog(context.getName(), config);
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		Set<ConfigOption<?>> options = new HashSet<>();
		options.add(OdpsOptions.END_POINT);
		options.add(OdpsOptions.ACCESS_ID);
		options.add(OdpsOptions.ACCESS_KEY);
		return options;
	}

	@Override
	public Set<ConfigOption<?>> optionalOptions() {
		Set<ConfigOption<?>> options = new HashSet<>();
		options.add(OdpsOptions.PROJECT_NAME);
		options.add(OdpsOptions.USER_ACCOUNT);
		return options;
	}
}
