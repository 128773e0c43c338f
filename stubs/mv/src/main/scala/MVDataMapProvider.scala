package org.apache.carbondata.mv.datamap

import java.util.{Arrays, Map => JMap, List => JList}

import org.apache.spark.sql.{SaveMode, SparkSession}

import org.apache.carbondata.core.datamap.{DataMapProvider, DataMapStoreManager}
import org.apache.carbondata.core.datamap.dev.{DataMap, DataMapFactory}
import org.apache.carbondata.core.indexstore.Blocklet
import org.apache.carbondata.core.metadata.schema.table.{CarbonTable, DataMapSchema, RelationIdentifier}

/**
 * Stands in for the 'mv' datamap provider of CarbonData's carbondata-mv-core, which no registry
 * serves. CarbonData's DataMapManager creates it by reflection, with this constructor, for
 * CREATE DATAMAP ... USING 'mv' AS SELECT ..., DROP DATAMAP and loads into the main table.
 * It keeps a materialized view: the datamap's schema in CarbonData's system folder (so SHOW
 * DATAMAP lists it and IF NOT EXISTS finds it) and a table <datamap>_table holding the result of
 * the SELECT, filled on create and refilled on every rebuild. It does not rewrite queries to
 * read that table.
 */
class MVDataMapProvider(mainTable: CarbonTable, sparkSession: SparkSession,
    dataMapSchema: DataMapSchema) extends DataMapProvider(mainTable, dataMapSchema) {

  private def database = mainTable.getDatabaseName

  private def tableName = dataMapSchema.getDataMapName + "_table"

  override def initMeta(ctasSqlStatement: String): Unit = {
    dataMapSchema.setCtasQuery(ctasSqlStatement)
    dataMapSchema.setParentTables(Arrays.asList(new RelationIdentifier(
      database, mainTable.getTableName, mainTable.getTableId)))
    dataMapSchema.setRelationIdentifier(new RelationIdentifier(database, tableName, ""))
    DataMapStoreManager.getInstance().saveDataMapSchema(dataMapSchema)
  }

  /**
   * Creates the datamap's table if it is missing and overwrites it with the SELECT's rows. A
   * schema without the SELECT comes from CREATE DATAMAP IF NOT EXISTS on a datamap that exists:
   * that leaves it as it is.
   */
  override def rebuild(): Boolean = dataMapSchema.getCtasQuery != null && {
    val rows = sparkSession.sql(dataMapSchema.getCtasQuery)
    // count(product_id) becomes count_product_id: a table's column names are plain words
    val columns = rows.columns.map(_.toLowerCase.replaceAll("[^a-z0-9_]+", "_").stripSuffix("_"))
    rows.toDF(columns: _*).write
      .format("carbondata")
      .option("dbName", database)
      .option("tableName", tableName)
      .mode(SaveMode.Overwrite)
      .save()
    true
  }

  override def rebuildInternal(newLoadName: String, segmentMap: JMap[String, JList[String]],
      carbonTable: CarbonTable): Boolean = rebuild()

  override def cleanMeta(): Unit =
    DataMapStoreManager.getInstance().dropDataMapSchema(dataMapSchema.getDataMapName)

  override def cleanData(): Unit =
    sparkSession.sql(s"DROP TABLE IF EXISTS $database.$tableName")

  override def supportRebuild(): Boolean = true

  override def getDataMapFactory: DataMapFactory[_ <: DataMap[_ <: Blocklet]] =
    throw new UnsupportedOperationException("an mv datamap has no index to read")
}
