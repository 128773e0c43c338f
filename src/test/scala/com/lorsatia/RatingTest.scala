/*
 * Writes rating Parquet partitioned by start_date for three days, creates the table with
 * rating_ddl, and loads 2018-09-01 to 2018-09-02. Only those two start dates are expected, with
 * the null one-star count read as 0.
 */
package com.lorsatia

import org.junit.Assert.assertEquals
import org.junit.Test

import Shared._

class RatingTest {
  @Test def ratingLoadAppendsTheStartDatesInTheRangeToRating(): Unit = {
    val spark = carbon
    import spark.implicits._
    // Builds the fifteen star names (all_, cur_ and unprefixed, one to five) and drops the first,
    // all_one_star, which carries the tested values. The remaining fourteen are set to 2.
    val otherStars = Seq("all_", "cur_", "").flatMap(p => Seq("one", "two", "three", "four", "five").map(p + _ + "_star")).tail
    putParquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.rating.v1/dimension/", Seq(
      ("2018-09-01", 1L, Some(3)), ("2018-09-02", 2L, None), ("2018-09-03", 3L, Some(5))
    ).toDF("date", "product_id", "all_one_star").selectExpr(Seq("'daily' AS granularity",
      "'google-play' AS market_code", "'android-phone' AS device_code", "'US' AS country_code", "date",
      "product_id", "product_id * 10 AS product_version_id", "all_one_star", "CAST(date AS DATE) AS start_date") ++
      otherStars.map(s => s"2 AS $s"): _*), "start_date")
    spark.sql("DROP TABLE IF EXISTS rating")

    CarbonImporter.rating_ddl(spark, logger)
    CarbonImporter.rating_load(spark, logger, "2018-09-01", "2018-09-02")

    // product_version_id is product_id * 10, and the null one-star count of 2018-09-02 is expected
    // as 0.
    assertEquals(Seq("daily,google-play,android-phone,US,2018-09-01 00:00:00.0,1,10,3,2,2",
      "daily,google-play,android-phone,US,2018-09-02 00:00:00.0,2,20,0,2,2"),
      rows("SELECT granularity, market_code, device_code, country_code, date, product_id, product_version_id, " +
        "all_one_star, all_two_star, five_star FROM rating ORDER BY date"))
  }
}
