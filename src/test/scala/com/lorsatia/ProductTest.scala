/*
 * Writes product history Parquet shaped after the productv4 table and runs product_load. It checks
 * that the rows of both markets arrive, that filters on class and name answer, and that productv4
 * has its lucene and bloom datamaps.
 */
package com.lorsatia

import org.apache.spark.sql.functions.{col, lit}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import Shared._

class ProductTest {
  @Test def productLoadAppendsEveryBatchOfBothMarketsToTheTableOfProductDdl(): Unit = {
    val spark = carbon
    import spark.implicits._
    // This must come first, because the Parquet columns are read from the schema of productv4.
    CarbonImporter.product_ddl(spark)
    // Four products in two markets; batch 3 holds rows of both.
    val given = Seq(("apple-store", 3L, "Gamma Maps", "Acme", "game", 4.5, 3), ("google-play", 1L, "Alpha Maps", "Acme", "app", 0.0, 2),
      ("google-play", 2L, "Beta Chat", "Bolt", "game", 1.0, 3), ("apple-store", 4L, "Delta", "Core", "app", 2.0, 3))
      .toDF("market_code", "product_id", "name", "company", "class", "price", "batch_id").withColumn("country_code", lit("US"))
    // Each productv4 column is taken from given when it exists there, otherwise as a typed null,
    // and is cast to the table's type. batch_id is appended after them.
    putParquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.product.history.v1/dimension/",
      given.select(spark.table("productv4").schema.map(f =>
        (if (given.columns.contains(f.name)) col(f.name) else lit(null)).cast(f.dataType).as(f.name)) :+ col("batch_id"): _*))

    // batch 3 is in both markets: each market loads its own rows of it
    CarbonImporter.product_load(spark, logger)

    assertEquals(Seq("google-play,1,US,Alpha Maps,Acme,app,0.0", "google-play,2,US,Beta Chat,Bolt,game,1.0",
      "apple-store,3,US,Gamma Maps,Acme,game,4.5", "apple-store,4,US,Delta,Core,app,2.0"),
      rows("SELECT market_code, product_id, country_code, name, company, class, price FROM productv4 ORDER BY product_id"))
    // The game rows come from both markets: product 2 from google-play and product 3 from
    // apple-store.
    assertEquals(Seq("2", "3"), rows("SELECT product_id FROM productv4 WHERE class = 'game' ORDER BY product_id"))
    assertEquals(Seq("1"), rows("SELECT product_id FROM productv4 WHERE name = 'Alpha Maps'"))
    val datamaps = printed(spark.sql("SHOW DATAMAP ON TABLE productv4").show(false))
    assertTrue(datamaps, datamaps.contains("lucene_for_name_company_v1") && datamaps.contains("bloom_for_class_v1"))
  }
}
