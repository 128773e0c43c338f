/*
 * Tests store_dml, test, test_ddl and the two store query methods against tables the tests build
 * themselves. storeTable recreates a table with a given DDL and appends three days of two
 * products. For test_ddl, local CSV files are written at fixed paths, one is copied to HDFS, and
 * the S3 bucket is emptied first.
 */
package com.lorsatia

import java.nio.file.{Files, Paths}

import org.apache.hadoop.fs.Path
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.runners.MethodSorters
import org.junit.{FixMethodOrder, Test}

import Shared._

/** theQueryMethods... reads the table test that testDdl... creates, so the methods run by name. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StoreAndTestTablesTest {
  /**
   * Creates the parent folders, then writes every line followed by a newline, the last included,
   * replacing any earlier file.
   */
  private def write(path: String, lines: String*): Unit = {
    Files.createDirectories(Paths.get(path).getParent)
    Files.write(Paths.get(path), lines.mkString("", "\n", "\n").getBytes)
  }

  /** Creates table with ddl and appends three days to it, one segment a day. */
  private def storeTable(table: String)(ddl: => Unit): Unit = {
    val spark = carbon
    import spark.implicits._
    spark.sql(s"DROP TABLE IF EXISTS $table")
    ddl
    // Each day is saved by its own append, so the table gets three segments. That makes 6 rows in
    // all, with free downloads 3 × (10 + 5) = 45.
    Seq("2016-09-01", "2016-09-02", "2017-10-01").foreach { day =>
      Seq(("US", 100065, 1000013295L, 10L), ("EE", 100021, 590416158L, 5L)).toDF("country_code", "category_id",
        "product_id", "est_free_app_download").selectExpr("'apple-store' AS market_code", "'ios-phone' AS device_code",
        "country_code", "category_id", "product_id", s"CAST('$day' AS TIMESTAMP) AS date", "est_free_app_download",
        "1L AS est_paid_app_download", "2L AS est_revenue")
        .write.format("carbondata").option("tableName", table).mode("append").save()
    }
  }

  @Test def storeDmlCompactsStoreAndCleansItsStaleSegments(): Unit = {
    storeTable("store")(CarbonImporter.store_ddl(carbon, "store"))

    CarbonImporter.store_dml(carbon, logger)

    // Only one segment is expected after store_dml, named 0.2 and in state Success.
    assertEquals(Seq("0.2,Success"), rows("SHOW SEGMENTS FOR TABLE store").map(_.split(",").take(2).mkString(",")))
    // The data survives compaction: 6 rows with a sum of 45.
    assertEquals(Seq("6,45"), rows("SELECT COUNT(*), SUM(est_free_app_download) FROM store"))
  }

  @Test def testBuildsTheGroupingExamplesAndRegistersSales(): Unit = {
    CarbonImporter.test(carbon)

    assertEquals(Seq("Boston,2015,50", "Boston,2016,150", "Toronto,2017,50", "Warsaw,2016,100", "Warsaw,2017,200"),
      rows("SELECT * FROM sales ORDER BY city, year"))
  }

  @Test def testDdlRecreatesItsTablesFromTheirFiles(): Unit = {
    val spark = carbon
    // Each file starts with a header row.
    write("/Users/demo/Documents/store_int_1.csv", "market_code,device_code,date,country_code,category_id,product_id,download",
      "apple-store,ios-phone,2016-09-01,US,100065,1,10", "apple-store,ios-phone,2016-10-01,CN,100065,2,5")
    write("/Users/demo/Documents/category.csv", "category_id,category_code", "100065,games")
    write("/Users/demo/Documents/usage_int.csv", "market_code,device_code,date,country_code,category_id,product_id,arpu",
      "google-play,android-phone,2016-09-05,US,100021,3,4")
    write("/usr/local/Cellar/apache-spark/2.3.1/sample.csv", "id,name,city,age", "1,david,shenzhen,31", "2,eason,paris,27")
    // Copied with overwrite on. Both test_s3_table and test_table are expected to return these two
    // rows.
    val sample = new Path("hdfs://localhost:9000/usr/carbon-s3/sample.csv")
    sample.getFileSystem(spark.sparkContext.hadoopConfiguration)
      .copyFromLocalFile(false, true, new Path("/usr/local/Cellar/apache-spark/2.3.1/sample.csv"), sample)
    spark.sql("DROP TABLE IF EXISTS test_table")
    // DROP TABLE leaves the files of a table with a LOCATION: those of an earlier run go first
    val bucket = new Path("s3a://aa-sdk-test2/")
    val s3 = bucket.getFileSystem(spark.sparkContext.hadoopConfiguration)
    // Removes every entry at the bucket root recursively, and is skipped when the bucket does not
    // exist.
    if (s3.exists(bucket)) s3.listStatus(bucket).foreach(file => s3.delete(file.getPath, true))

    CarbonImporter.test_ddl(spark)
    // its store has no day datamap, and store_dml leaves it as it is
    CarbonImporter.store_dml(spark, logger)

    assertEquals(Seq("apple-store,ios-phone,2016-09-01 00:00:00.0,US,100065,1,10",
      "apple-store,ios-phone,2016-10-01 00:00:00.0,CN,100065,2,5"), rows("SELECT * FROM store ORDER BY date"))
    // Each month has one row, so the monthly sums are just 10 and 5.
    assertEquals(Seq("2016-09-01 00:00:00.0,10", "2016-10-01 00:00:00.0,5"),
      rows("SELECT timeseries(date, 'month') m, SUM(download) FROM store GROUP BY timeseries(date, 'month') ORDER BY m"))
    assertEquals(Seq("100065,games"), rows("SELECT * FROM category"))
    assertEquals(Seq("google-play,android-phone,2016-09-05 00:00:00.0,US,100021,3,4"), rows("SELECT * FROM usage"))
    for (table <- Seq("test_s3_table", "test_table"))
      assertEquals(Seq("1,david,shenzhen,31", "2,eason,paris,27"), rows(s"SELECT * FROM $table ORDER BY id"))
    val datamaps = printed(spark.sql("SHOW DATAMAP ON TABLE test").show(false))
    assertTrue(datamaps, datamaps.contains("agg_day") && datamaps.contains("bloomfilter_of_dimensions"))
  }

  @Test def theQueryMethodsPrintRowsComputedFromTheLoadedTables(): Unit = {
    val spark = carbon
    import spark.implicits._
    // Both store tables are refilled with the same three days, and test gets one row with metric
    // 7.
    storeTable("store")(CarbonImporter.store_ddl(spark, "store"))
    storeTable("storev3")(CarbonImporter.store_ddl2(spark))
    Seq(("US", "ios-phone", 100065, 7)).toDF("country_code", "device_code", "category_id", "metric")
      .selectExpr("CAST('2016-09-01' AS TIMESTAMP) AS date", "*")
      .write.format("carbondata").option("tableName", "test").mode("append").save()

    for ((query, table) <- Seq((() => CarbonImporter.store_query(spark), "store"),
      (() => CarbonImporter.storev2_query(spark), "storev3"))) {
      val out = printed(query())
      // the month of September 2016 in the US, the variance of 2017 to 2016, and the join with test
      for (row <- Seq("|2016-09-01 00:00:00|apple-store|ios-phone  |US          |100065     |20           |2            |4      |",
        "|apple-store|US          |100065     |20           |10           |-0.5000000000000000|",
        "|2017-10-01 00:00:00|US          |ios-phone  |100065     |10           |7     |"))
        // September 2016 in the US gives free 10 + 10 = 20, paid 1 + 1 = 2 and revenue 2 + 2 = 4.
        // The variance from 20 to 10 is (10 - 20) / 20 = -0.5.
        assertTrue(s"$table: $row", out.contains(row))
    }
  }
}
